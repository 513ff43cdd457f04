package com.norterix.qmote.model;

/**
 * Mutable record with public fields. Strings start null and isGroup starts false.
 */
public class DeviceEntry
{
	public boolean isGroup;
	public String name;
	public String deviceId;
	public String actionSupport;
}
