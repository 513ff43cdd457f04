package com.norterix.qmote.model;

/**
 * Read-only error record. All fields are set once in the constructor and have no setters.
 */
public class ApiError {
	private int code = 0;
	private String type = null; 
	private String name = null;
	private String message = null;
	
	public ApiError (int code, String type, String name, String message) {
		this.code = code;
		this.type = type;
		this.name = name;
		this.message = message;
	}
	
	public int getCode () {
		return code;
	}
	
	public String getType () {
		return type;
	}
	
	public String getName () {
		return name;
	}
	
	public String getMessage() {
		return message;
	}
}
