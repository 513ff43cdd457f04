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
	public String label = "";
	public String title = "";
	public String summary = "";
	public String note = "";
	public String address = "";
	public String port = "";
	public String username = "";
	public String password = "";
	public String token = "";
	public String secret = "";
}
