/*
 * Builds a SparseArray from action function codes to string resource ids, filled once in the
 * constructor. Action holds one instance as ACTION_LABELS.
 */
package com.norterix.qmote.model;

import android.util.SparseArray;

import com.norterix.qmote.R;

final class ActionLabelMap extends SparseArray<Integer> {
	/**
	 * SparseArray keeps its keys sorted whatever the insert order, so the out-of-order puts such
	 * as 21 before 15 are fine; putting a key a second time would replace its earlier id. Code 4
	 * has a label here but no icon case in Action.getFunctionIcon, and code 24 has neither.
	 */
	ActionLabelMap() {
		put(0 , R.string.function_snooze);
		put(1 , R.string.function_camera_shutter);
		put(2 , R.string.function_mute_ringtone);
		put(3 , R.string.function_launch_dashboard);
		put(4 , R.string.function_launch_app);
		
		put(5 , R.string.function_music_control);
		put(50 , R.string.function_play_pause);
		put(51 , R.string.function_next);
		put(52 , R.string.function_previous);
		
		put(6 , R.string.function_send_current_location);
		put(7 , R.string.function_send_sms_email);
		put(8 , R.string.function_start_navigation);
		put(9 , R.string.function_toggle_flashlight);
		put(10 , R.string.function_record_audio);
		
		put(11 , R.string.function_make_call);
				
		put(12 , R.string.function_set_volume);
		put(120 , R.string.subfunction_volume_vibrate);
		put(121 , R.string.subfunction_volume_normal);
		put(122 , R.string.subfunction_volume_down);
		put(123 , R.string.subfunction_volume_up);
		put(124 , R.string.subfunction_volume_max);
				
		put(13 , R.string.function_http_request);
		put(16 , R.string.function_lifx);
		put(17 , R.string.function_uber);
		put(18 , R.string.function_wemo);
		put(20 , R.string.function_broadcast);
		
		put(21 , R.string.function_answer_call);
		put(15 , R.string.function_screenshot);
		
		put(14, R.string.function_remote_qmote);
		
		put(19 , R.string.function_gopro);
		put(190 , R.string.go_pro_photo);
		put(191 , R.string.go_pro_start_video);
		put(192 , R.string.go_pro_stop_video);
        put(22, R.string.function_fake_call);
        put(23 , R.string.function_hue);
        put(25 , R.string.function_nest);

	}
}
