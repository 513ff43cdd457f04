/*
 * Writes each change of a check box into the adapter's checkedStates array at the row position it
 * was created for, so the array keeps each row's state.
 */
package com.norterix.qmote.adapter;

import android.widget.CompoundButton;

class CheckedStateListener implements CompoundButton.OnCheckedChangeListener {
	final DeviceCheckListAdapter adapter;
	final int position;

	CheckedStateListener(DeviceCheckListAdapter adapter, final int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		adapter.checkedStates[position] = isChecked;
	}
}
