package com.norterix.qmote.model;

public class Receiver {
	private int type = 0;
	private String address = null;
	private String deviceId = null;
	
	private String receiverName = null;
	
	/**
	 * receiver is expected as "deviceId,receiverName"
	 */
	public Receiver (String address, String receiver) {
		this.address = address;
		// Splits on every comma. "7,Lamp" gives deviceId "7" and name "Lamp". With no comma,
		// idName[1] throws ArrayIndexOutOfBoundsException, and text after a second comma is
		// dropped.
		String[] idName = receiver.split(",");
		this.deviceId = idName[0];
		this.receiverName = idName[1];
	}
	
	public Receiver (String address, String deviceId, String receiverName) {
		this.address = address;
		this.deviceId = deviceId;
		this.receiverName = receiverName;
	}
	
	public String getAddress () {
		return address;
	}
	
	/**
	 * Produces the form the two-argument constructor parses, as long as receiverName has no comma.
	 */
	public String toCsv() {
		return deviceId + "," + receiverName;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public String getReceiverName() {
		return receiverName;
	}
}
