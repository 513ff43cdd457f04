/*
 * Immutable wrapper carrying one integer, fixed when constructed and read back unchanged.
 */
package com.norterix.qmote.event;

/**
 * Holds the next target activity
 */
public class TargetActivityHolder {
	
	private int targetActivity = 0;
	
	public TargetActivityHolder(int target) {
		targetActivity = target;
	}
	
	public int getTargetActivity() {
		return targetActivity;
	}
	
}
