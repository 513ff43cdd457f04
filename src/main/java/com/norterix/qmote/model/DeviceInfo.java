package com.norterix.qmote.model;

/**
 * A button by its Bluetooth address, name and colour, with a click pattern. As the target of a
 * qmote action firmware holds the action name; as an IFTTT log entry it holds the message and
 * fetchedAt the time.
 */
public class DeviceInfo {
	public String id = null;
	public String deviceName = null;
	public int clickPattern = 0;
	public String fetchedAt = null;
	public String firmware = null;
	public String color = null;
	
	/**
	 * Arguments come as id, name, clickPattern, fetchedAt, firmware, color.
	 */
	public DeviceInfo(String id, String deviceName, int clickPattern, String fetchedAt, 
			String firmware, String color) {
		this.id = id;
		this.deviceName = deviceName;
		this.fetchedAt = fetchedAt;
		this.clickPattern = clickPattern;
		this.firmware = firmware;
		this.color = color;
	}
}
