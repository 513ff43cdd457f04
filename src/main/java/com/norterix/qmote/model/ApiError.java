package com.norterix.qmote.model;

/**
 * Read-only contact record. All fields are set once in the constructor and have no setters.
 */
public class ApiError {
	private int contactType = 0;
	private String contact = null; 
	private String name = null;
	private String message = null;
	
	public ApiError (int contactType, String contact, String name, String message) {
		this.contactType = contactType;
		this.contact = contact;
		this.name = name;
		this.message = message;
	}
	
	public int getContactType () {
		return contactType;
	}
	
	public String getContact () {
		return contact;
	}
	
	public String getName () {
		return name;
	}
	
	public String getMessage() {
		return message;
	}
}
