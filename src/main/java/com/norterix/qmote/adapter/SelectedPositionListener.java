/*
 * Checking a box makes its row the adapter's one selected row. Both checking and unchecking then
 * redraw the list, so every row's box is reset from selectedPosition.
 */
package com.norterix.qmote.adapter;

import android.widget.CompoundButton;

class SelectedPositionListener implements CompoundButton.OnCheckedChangeListener {
	final DeviceCheckListAdapter adapter;
	final int position;

	SelectedPositionListener(DeviceCheckListAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked)
			adapter.selectedPosition = position;
		adapter.notifyDataSetChanged();
	}
}
