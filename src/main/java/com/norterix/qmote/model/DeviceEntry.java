package com.norterix.qmote.model;

/**
 * Mutable record with public fields. Strings start null and selected starts false.
 */
public class DeviceEntry
{
	public boolean selected;
	public String name;
	public String address;
	public String uuid;
}
