/*
 * Pairs a first string with a second string, set only by the constructors.
 */
package com.norterix.qmote.model;

/**
 * Represents something like label:value or label:value,subvalue
 *
 */
public class ValuePair {
	private String first = null; 
	private String second = null;
	
	public ValuePair (String first, String second) {
		this.first = first;
		this.second = second;
	}

	public ValuePair (String label, String value, String subValue) {
		this.first = label;
		// Joins the two parts with a comma, so ("Vol", "5", "2") stores "5,2"; a null part becomes
		// the text "null".
		this.second = value + "," + subValue;
	}
	
	public String getFirst () {
		return first;
	}
	
	public String getSecond () {
		return second;
	}
}
