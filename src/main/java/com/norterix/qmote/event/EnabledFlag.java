/*
 * Immutable wrapper for a single on/off value given at construction.
 */
package com.norterix.qmote.event;

/**
 * Enabled boolean holder
 */
public class EnabledFlag {
	
	private boolean enabled = false;
	
	public EnabledFlag(boolean flag) {
		enabled = flag;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
