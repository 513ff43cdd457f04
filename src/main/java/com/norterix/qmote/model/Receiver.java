package com.norterix.qmote.model;

public class Receiver {
	private int type = 0;
	private String label = null;
	private String packageName = null;
	
	private String receiverName = null;
	
	/**
	 * receiver is expected as "packageName,receiverName"
	 */
	public Receiver (String label, String receiver) {
		this.label = label;
		// Splits on every comma. "p,p.Keys" gives packageName "p" and name "p.Keys". With no comma,
		// idName[1] throws ArrayIndexOutOfBoundsException, and text after a second comma is
		// dropped.
		String[] idName = receiver.split(",");
		this.packageName = idName[0];
		this.receiverName = idName[1];
	}
	
	public Receiver (String label, String packageName, String receiverName) {
		this.label = label;
		this.packageName = packageName;
		this.receiverName = receiverName;
	}
	
	public String getLabel () {
		return label;
	}
	
	/**
	 * Produces the form the two-argument constructor parses, as long as receiverName has no comma.
	 */
	public String toCsv() {
		return packageName + "," + receiverName;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getReceiverName() {
		return receiverName;
	}
}
