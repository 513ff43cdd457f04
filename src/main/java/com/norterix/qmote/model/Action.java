/*
 * Models one configured button action: a device address, a sort order, a function code, an enabled
 * flag, a level and an untyped extra. The function code drives the lookups: isToggleable and
 * getFunctionIcon switch on it, and ACTION_LABELS maps it to a string resource. compareTo sorts
 * actions by order alone.
 */
package com.norterix.qmote.model;

import android.util.SparseArray;

import com.norterix.qmote.R;

public class Action implements Comparable<Object> {
	private final String TAG = "Action";
	private String deviceAddress = null;
	private int order = 0;
	private int function = 0;
	private boolean enabled = false;
	private int level = 0;
	private Object extra = null;
	
    public static final String BROWSER_NAMES[] = new String[] {
    	"Chrome", 
    	"Browser", 
    	"Firefox", 
    	"Internet"
    };
    
	/**
	 * Keyed by the same codes as getFunctionIcon, including sub-codes such as 50-52, 120-124 and
	 * 190-192; SparseArray.get returns null for a code with no entry, such as 24.
	 */
	public static final SparseArray<Integer> ACTION_LABELS = new ActionLabelMap();
	
	/**
	 * Values are stored as given with no checks, so any int is accepted as a function code.
	 */
	public Action(String deviceAddress, int order, int function, boolean enabled, int level, Object extra) {
		this.deviceAddress = deviceAddress;
		this.order = order;
		this.function = function;
		this.enabled = enabled;
		this.level = level;
		this.extra = extra;
	}
	
	public String getDeviceAddress() {
		return deviceAddress;
	}
	
	/**
	 * Only the listed top-level codes return true; every other code returns false, including the
	 * sub-codes 50-52, 120-124 and 190-192 and codes 2, 3, 9 and 10. For example, 12 gives true
	 * and 2 gives false.
	 */
	public boolean isToggleable() {
		switch (function) {
		  case 1:
		  case 4:
		  case 5:
		  case 6:
		  case 7:
		  case 8:
		  case 11:
		  case 12:
		  case 13:
		  case 14:
		  case 16:
		  case 17:
		  case 18:
		  case 19:		  
		  case 20:
		  case 23:  
		  case 25:		
			return true;
		}
		
		return false;
	}
	
	public int getOrder() {
		return order;
	}
	
	public int getFunction() {
		return function;
	}
	
	/**
	 * Starts from the generic app icon and keeps it for any code without a case, so 4, 24 or an
	 * unknown value such as 99 all get selector_b_app.
	 */
	public static int getFunctionIcon(int funcId) {
		int resId = R.drawable.selector_b_app;
		
		switch (funcId) {
			case 0: // Snooze Alarm
				resId = R.drawable.selector_b_snooze;
				break;
			case 1: // Camera Shutter
				resId = R.drawable.selector_b_camera;
				break;
			case 2: // Mute Ringtone
				resId = R.drawable.selector_b_mute_ring;
				break;
			case 3: // Open Dashboard
				resId = R.drawable.selector_b_dashboard;
				break;
			case 5: // Media Control
				resId = R.drawable.icon_b_music_control;
				break;
			case 6: // Send GPS Location
				resId = R.drawable.selector_b_location;
				break;
			case 7: // Message to Contact
				resId = R.drawable.selector_b_sms;
				break;
			case 8: // Start Navigation
				resId = R.drawable.selector_b_navigation;
				break;	
			case 9: // Flashlight
				resId = R.drawable.selector_b_flashlight;
				break;
			case 10: // Record Audio
				resId = R.drawable.selector_b_record;
				break;		
			case 11: // Call out
				resId = R.drawable.selector_b_call;
				break;
			case 12: // Set Volume
				resId = R.drawable.icon_b_volume;
				break;
			case 13: // Http Request
				resId = R.drawable.selector_b_http;
				break;
			case 14: // Remote Qmote
				resId = R.drawable.selector_b_remote_qmote;
				break;
			case 15: // Screenshot
				resId = R.drawable.selector_b_screenshot;
				break;
			case 16: // LIFX
				resId = R.drawable.selector_b_lifx;
				break;
			case 17: // UBER
				resId = R.drawable.selector_b_uber;
				break;
			case 18: // WeMo
				resId = R.drawable.selector_b_wemo;
				break;
			case 19: // GOPRO
				resId = R.drawable.icon_b_gopro;
				break;
			case 20: // Broadcast
				resId = R.drawable.selector_b_broadcast;
				break;
			case 21: // Answer Call
				resId = R.drawable.selector_b_answer;
				break;
			case 22: // Fake Call
				resId = R.drawable.selector_b_fake_call;
				break;
			case 23: // Hue
				resId = R.drawable.selector_b_hue;
				break;
			case 25: // Nest
				resId = R.drawable.selector_b_nest;
				break;
			case 50: // play/pause
				resId = R.drawable.selector_b_play;
				break;
			case 51: // next
				resId = R.drawable.selector_b_next;
				break;
			case 52: // prev
				resId = R.drawable.selector_b_previous;
				break;	
			case 120: // vibrate
				resId = R.drawable.selector_b_v_vibrate;
				break;		
			case 121: // normal
				resId = R.drawable.selector_b_v_normal;
				break;
			case 122: // down
				resId = R.drawable.selector_b_v_down;
				break;	
			case 123: // up
				resId = R.drawable.selector_b_v_up;
				break;
			case 124: // max
				resId = R.drawable.selector_b_v_max;
				break;	
			case 190: // GoPro photo
				resId = R.drawable.selector_b_gopro_photo;
				break;
			case 191: // GoPro start video
				resId = R.drawable.selector_b_gopro_start;
				break;		
			case 192: // GoPro stop video
				resId = R.drawable.selector_b_gopro_stop;
				break;					
		}
		
		return resId;
	}	
	
	public int getLevel() {
		return level;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	/**
	 * The extra is an untyped Object, so callers must know which type was stored for the function
	 * before casting it.
	 */
	public Object getExtra() {
		return extra;
	}
	
	public void setExtra(Object extra) {
		this.extra = extra;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	@Override
	public int compareTo(Object other) {
		// The cast throws ClassCastException if other is not an Action. The result is the
		// difference of the two orders, so orders 2 and 5 give -3 and sort the first action ahead.
		Action another = (Action) other;
		return order - another.getOrder();
	}
}
