package com.norterix.qmote.model;

/**
 * Holds a collection of strings that are used for a configuration UI
 *
 */
public class ConfigStrings {
	/**
	 * Every field defaults to an empty string, not null, so unset values can be concatenated or
	 * compared directly.
	 */
	public String serialNumber = "";
	public String modelName = "";
	public String firmwareVersion = "";
	public String hardwareVersion = "";
	public String manufacturer = "";
	public String fccId = "";
	public String icId = "";
	public String nccId = "";
	public String bondedRate = "";
	public String batteryLevel = "";
}
