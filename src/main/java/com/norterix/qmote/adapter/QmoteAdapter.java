/*
 * Feeds a list view with the devices held by the application's qmoteManager, asking the manager
 * for the count and for each item on every call, so positions index straight into it. getView
 * inflates a row only when none is recycled, caching its views in a ViewHolder stored as the row's
 * tag. Each row then shows the device name, a lit logo for a nonzero status, a note built from the
 * cloud id and the number of action groups, and a logo drawable chosen by mapping the device's
 * color string to a COLOR code.
 */
package com.norterix.qmote.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norterix.qmote.R;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.manager.QApplication;

public class QmoteAdapter extends BaseAdapter
{
	// Color codes used to pick the logo drawable
	private static final class COLOR {
		static final int GOLDEN_AMBER = 0;
		static final int GRAY_OBSIDIAN = 1;
		static final int GREEN_TURQUOISE = 2;
		static final int BLUE_SLATE = 3;
		static final int VIRTUAL_QMOTE = 4;
		static final int TRACMO = 5;
	}

	Activity activity = null;
	QApplication app = null;
	

	public QmoteAdapter(Activity activity) {
		this.activity = activity;
		this.app = (QApplication)activity.getApplication();
	}

	@Override
	public int getCount() {
		return this.app.qmoteManager.count();
	}

	@Override
	public Object getItem(int position) {
		return this.app.qmoteManager.getQmote(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Always overwritten by the switch below; unmatched color strings end up as -1 and get the
		// default drawable.
		int color = COLOR.GOLDEN_AMBER;
		if (convertView == null) {
			// Inflate the item layout
			convertView = activity.getLayoutInflater().inflate(R.layout.item_qmotes, null);
			
			holder = new ViewHolder();
			holder.imageView = (ImageView)convertView.findViewById(R.id.img_qmote);
			holder.nameText = (TextView)convertView.findViewById(R.id.txt_qmote_name);
			holder.noteText = (TextView)convertView.findViewById(R.id.txt_note);
			holder.arrowImage = (ImageView)convertView.findViewById(R.id.img_arror);
		
			// The tag carries the holder so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Update contents at once per viewing
		QmoteDevice device = this.app.qmoteManager.getQmote(position);

		// Qmote logo is lit up for a non-zero device status
		if (device.getStatus() != 0) {
			holder.imageView.setSelected(true);
		} else {
			holder.imageView.setSelected(false);
		}
		holder.imageView.setEnabled(false);

		// Update name
		holder.nameText.setText(device.getDeviceName());
		
		// Update pattern number
		if (device.getCloudId().isEmpty()) {
            // don't know any action that it can do
			holder.noteText.setText(R.string.unrecognized_device);
			// Without a cloud id the arrow is hidden; devices with one always show it.
			holder.arrowImage.setVisibility(View.GONE);
		} else {
			// For example, 3 groups give the note "3 " followed by the pattern string, while 0
			// gives the tap-to-add prompt instead.
			int patternCount = device.getManager().countGroups();
			if (patternCount == 0) {
				holder.noteText.setText(R.string.tap_add_action);
			} else {
				holder.noteText.setText("" + Integer.toString(patternCount) + " " + activity.getResources().getString(R.string.pattern));
			}
			holder.arrowImage.setVisibility(View.VISIBLE);
		}
		
		// Matching is exact and case-sensitive, so "tracMo" needs its capital M, and "Blue_Slate"
		// would fall to the default.
		switch(device.getColor()) {
		case "golden_amber":
			color = COLOR.GOLDEN_AMBER;
			break;
		case "gray_obsidian":
			color = COLOR.GRAY_OBSIDIAN;
			break;
		case "green_turquoise":
			color = COLOR.GREEN_TURQUOISE;
			break;
		case "blue_slate":
			color = COLOR.BLUE_SLATE;
			break;
		case "virtual_qmote":
			color = COLOR.VIRTUAL_QMOTE;
			break;
		case "tracMo":
			color = COLOR.TRACMO;
			break;
		default:
			color = -1;
		}
		switch(color) {
		case COLOR.VIRTUAL_QMOTE:
			holder.imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.qmote_virtual));
			break;
		case COLOR.GRAY_OBSIDIAN:
			holder.imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.selector_qmote_obsidian));
			break;
		case COLOR.GREEN_TURQUOISE:
			holder.imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.selector_qmote_turquoise));
			break;
		case COLOR.BLUE_SLATE:
			holder.imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.selector_qmote_blue));
			break;
		case COLOR.GOLDEN_AMBER:
			holder.imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.selector_qmote_amber));
			break;
		case COLOR.TRACMO:
			holder.imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.selector_tracmo));
			break;
		default:
			holder.imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.selector_qmote_default));
		}
		
		return convertView;
	}
	
	
	/**
	 * Holds the four views of one row so getView fills them without searching the layout again.
	 */
	public class ViewHolder {
		public ImageView imageView = null;
		public TextView nameText = null;
		public TextView noteText = null;
		public ImageView	arrowImage = null;
	}
}
