package com.norterix.qmote.model;

/**
 * A DeviceInfo object corresponds to such a json record on server:
 *      "id": 99,
 *      "name": "new device",
 *      "model": "",
 *      "serial": "b9407f30-f5f8-466e-aff9-25556b57fe6d",
 *      "firmware": "1.0.0",
 */
public class DeviceInfo {
	public String id = null;
	public String deviceName = null;
	public int type = 0;
	public String model = null;
	public String firmware = null;
	public String serial = null;
	
	/**
	 * Arguments come as id, name, type, model, firmware, serial. This differs from the field order
	 * in the server record above.
	 */
	public DeviceInfo(String id, String deviceName, int type, String model, 
			String firmware, String serial) {
		this.id = id;
		this.deviceName = deviceName;
		this.model = model;
		this.type = type;
		this.firmware = firmware;
		this.serial = serial;
	}
}
