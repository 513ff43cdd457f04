/*
 * Holds two strings, set once in the constructor with no setters; either may be null.
 */
package com.norterix.qmote.model;

public class StringPair {
	private String first = null; 
	private String second = null;
	
	public StringPair (String first, String second) {
		this.first = first;
		this.second = second;
	}
	
	public String getFirst () {
		return first;
	}
	
	public String getSecond () {
		return second;
	}
}
