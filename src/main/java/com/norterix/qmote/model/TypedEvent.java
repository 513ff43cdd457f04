/*
 * Holds an event code, a spec string, an id and an optional bulb colour, with spec split into a
 * type and a value.
 */
package com.norterix.qmote.model;

import android.util.SparseArray;

public class TypedEvent {
	private int code = 0;
	private String spec = null;
	private String type = null;
	private String id = null;
	
	private Integer bulbColor = null;
	private String value = null;
	
	public static final SparseArray<Integer> STATE_LABELS = new ToggleLabelMap();
	
	public TypedEvent (int code, String spec, String id, Integer bulbColor) {
		this.code = code;
		this.spec = spec;
		this.id = id;
		this.bulbColor = bulbColor;
		// "Switch: on" gives type "Switch" and value "on". A spec without ": " throws
		// ArrayIndexOutOfBoundsException, and a null spec throws NullPointerException.
		String[] all = spec.split(": ");
		this.type = all[0];
		this.value = all[1];
	}
	
	public int getCode () {
		return code;
	}
	
	public String getSpec () {
		return spec;
	}
	
	public String getType () {
		return type;
	}
	
	public String getId() {
		return id;
	}
	
	public Integer getBulbColor() {
		return bulbColor;
	}
}
