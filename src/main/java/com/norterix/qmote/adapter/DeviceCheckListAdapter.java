/*
 * Backs a check list in one of two modes chosen by the constructor. With the one-argument
 * constructor, items stays null and the rows are the devices in the application's qmoteManager,
 * with one selected row tracked in selectedPosition. With a string list, the rows are those
 * strings and each has its own entry in checkedStates. Row check boxes report changes through
 * SelectedPositionListener or CheckedStateListener, which write back into these fields.
 */
package com.norterix.qmote.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.norterix.qmote.R;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.model.QmoteDevice;

import java.util.List;

public class DeviceCheckListAdapter extends BaseAdapter {
	private final String TAG = "CheckListAdapter";

	Activity activity = null;
	QApplication app = null;
	private List<String> items;
	/**
	 * Starts at 0, so in device mode the first device counts as selected until a box is checked.
	 */
	Integer selectedPosition = 0;
	/**
	 * Must have at least as many entries as items. It is the array passed in, returned as is by
	 * getCheckedStates and written in place by CheckedStateListener.
	 */
	boolean[] checkedStates;

	/*
	 * Using this constructor for a simple list of strings with check states
	 */
	public DeviceCheckListAdapter(Activity activity, boolean[] checkedStates,
			List<String> items) {
		this.activity = activity;
		app = ((QApplication) activity.getApplication());
		this.checkedStates = checkedStates;
		this.items = items;
	}

	/*
	 * Using this constructor for the Qmote device list
	 */
	public DeviceCheckListAdapter(Activity activity) {
		this.activity = activity;
		app = ((QApplication) activity.getApplication());
	}

	public int getCount() {
		if (items == null)
			return app.qmoteManager.count();
		else
			return items.size();
	}

	public Object getItem(int position) {
		if (items == null)
			return app.qmoteManager.getQmote(selectedPosition);
		else
			return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean[] getCheckedStates() {
		return checkedStates;
	}

	/**
	 * Both selection getters read the device at selectedPosition in qmoteManager.
	 */
	public String getSelectedDeviceAddress() {
		return app.qmoteManager.getQmote(selectedPosition).getAddress();
	}

	public String getSelectedDeviceName() {
		return app.qmoteManager.getQmote(selectedPosition).getDeviceName();
	}
	
	private class CheckViewHolder {
		ImageView icon = null;
		TextView name = null;
		CheckBox checkBox = null;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		CheckViewHolder holder = null;

		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.item_qmote_check, null);
			holder = new CheckViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.img_qmote);
			holder.name = (TextView) convertView
					.findViewById(R.id.txt_qmote_name);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.check_qmote);
			convertView.setTag(holder);
		} else {

			holder = (CheckViewHolder) convertView.getTag();
		}

		if (items == null) {
			QmoteDevice device = app.qmoteManager.getQmote(position);
			holder.icon.setSelected(true);
			holder.icon.setEnabled(false);
			holder.name.setText(device.getDeviceName());
			// Devices with an empty cloud id get no check box, so they cannot be chosen through
			// it.
			if (device.getCloudId().isEmpty())
				holder.checkBox.setVisibility(View.GONE);
			else
				holder.checkBox.setVisibility(View.VISIBLE);
				
			// The colour string picks the icon; unknown values get the default selector.
			switch (device.getColor()) {
			case "golden_amber":
				holder.icon.setImageDrawable(activity.getResources()
						.getDrawable(R.drawable.selector_qmote_amber));
				break;
			case "gray_obsidian":
				holder.icon.setImageDrawable(activity.getResources()
						.getDrawable(R.drawable.selector_qmote_obsidian));
				break;
			case "green_turquoise":
				holder.icon.setImageDrawable(activity.getResources()
						.getDrawable(R.drawable.selector_qmote_turquoise));
				break;
			case "blue_slate":
				holder.icon.setImageDrawable(activity.getResources()
						.getDrawable(R.drawable.selector_qmote_blue));
				break;
			case "virtual_qmote":
				holder.icon.setImageDrawable(activity.getResources()
						.getDrawable(R.drawable.qmote_virtual));
				break;
			default:
				holder.icon
						.setImageDrawable(activity
								.getResources()
								.getDrawable(R.drawable.selector_qmote_default));
			}

			// The listener is replaced before setChecked, so a reused box reports its change for
			// this row and not for the row it showed before.
			holder.checkBox
					.setOnCheckedChangeListener(new SelectedPositionListener(this, position));
			// Only the row at selectedPosition is shown checked. If this turns the box on, the new
			// listener writes the same position back and redraws.
			holder.checkBox.setChecked(position == selectedPosition);
		} else {
			holder.icon.setVisibility(View.GONE);
			holder.name.setText(items.get(position));
			holder.checkBox.setOnCheckedChangeListener(new CheckedStateListener(this, position));
			// Restoring the stored state through the new listener writes that same value back into
			// checkedStates.
			holder.checkBox.setChecked(checkedStates[position]);
		}

		return convertView;
	}
}
