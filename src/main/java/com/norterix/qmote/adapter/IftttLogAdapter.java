/*
 * Fills log rows from a list of DeviceInfo entries and reuses row views through a LogViewHolder
 * stored as each view's tag. Each row gets a name, a device icon and a click pattern icon. Entries
 * without fetchedAt show their id on a shaded background. The rest show a local timestamp and,
 * unless it is the text "null", a message line.
 */
package com.norterix.qmote.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norterix.qmote.R;
import com.norterix.qmote.model.DeviceInfo;
import com.norterix.qmote.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Shows DeviceInfo entries as log rows. Here color picks the icon, clickPattern picks the click
 * pattern icon, fetchedAt holds the timestamp and firmware holds the message.
 */
public class IftttLogAdapter extends BaseAdapter {
	private Activity activity = null;
	private ArrayList<DeviceInfo> entries;

	public IftttLogAdapter(Activity activity, ArrayList<DeviceInfo> entries) {
		this.activity = activity;
		this.entries = entries;
	}

	public class LogViewHolder {
		public ImageView icon = null;
		public TextView name = null;
		public TextView hintLine = null;
		public TextView uartMessage = null;
		public ImageView clickPatternIcon = null;
	}

	public int getCount() {
		// Read on every call, so changes to the list show after notifyDataSetChanged.
		return entries.size();
	}

	public Object getItem(int position) {
		// Returns the position itself, not the entry.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LogViewHolder holder = null;

		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(
					R.layout.item_ifttt_log, null);
			holder = new LogViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.imgQmoteIcon);
			holder.name = (TextView) convertView.findViewById(R.id.txtQmoteName);
			holder.hintLine = (TextView) convertView
					.findViewById(R.id.txtHintLine);
			holder.uartMessage = (TextView) convertView
					.findViewById(R.id.txtUartMsg);
			holder.clickPatternIcon = (ImageView) convertView
					.findViewById(R.id.imgClickPattern);
			convertView.setTag(holder);
		} else {
			holder = (LogViewHolder) convertView.getTag();
		}

		// Every row's icon is set selected and disabled, so its selector drawable shows that state
		// combination.
		holder.icon.setSelected(true);
		holder.icon.setEnabled(false);

		DeviceInfo device = entries.get(position);

		// A name is shown only when id is set. A name equal to the text "null" is not shown, and a
		// missing name falls back to the id. Otherwise the name view is left empty.
		holder.name.setText("");
		if ((device.id != null)) {
			if ((device.deviceName != null)) {
				if(!device.deviceName.equals("null"))
				holder.name.setText(device.deviceName);
			} else{
				holder.name.setText(device.id);
			}
		}

		// A null color leaves the icon view untouched, so a reused row keeps the previous entry's
		// icon.
		if ((device.color != null)) {
			switch (device.color) {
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

		}

		// Patterns 1 to 9 pick an icon; any other value also keeps the reused view's previous
		// image.
		switch (device.clickPattern) {
		case 1:
			holder.clickPatternIcon.setImageResource(R.drawable.click_1_c_blue);
			break;
		case 2:
			holder.clickPatternIcon.setImageResource(R.drawable.click_2_c_blue);
			break;
		case 3:
			holder.clickPatternIcon.setImageResource(R.drawable.click_3_c_blue);
			break;
		case 4:
			holder.clickPatternIcon.setImageResource(R.drawable.click_4_c_blue);
			break;
		case 5:
			holder.clickPatternIcon.setImageResource(R.drawable.click_5_c_blue);
			break;
		case 6:
			holder.clickPatternIcon.setImageResource(R.drawable.click_6_c_blue);
			break;
		case 7:
			holder.clickPatternIcon.setImageResource(R.drawable.click_7_c_blue);
			break;
		case 8:
			holder.clickPatternIcon.setImageResource(R.drawable.click_8_c_blue);
			break;
		case 9:
			holder.clickPatternIcon.setImageResource(R.drawable.click_9_c_blue);
			break;
		}

		// Rows without a timestamp get the shaded background and the id as hint. The message line
		// is not touched, so a reused view keeps its previous visibility and text.
		if (device.fetchedAt == null) {
				holder.hintLine.setText(device.id);
				convertView.setBackground(activity.getResources()
						.getDrawable(R.drawable.selector_bg_white_dark));
		} else {
			// Cleared because a reused view may still carry the shaded background from a row
			// without a timestamp.
			convertView.setBackground(null);
			// Output uses the configured locale and shows the adjusted time as "yyyy-MM-dd
			// HH:mm:ss".
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", activity.getResources()
							.getConfiguration().locale);
			// The input ends in a literal Z but is parsed in the device's time zone, so the zone
			// offset at that time, daylight saving included, is added back afterwards. For example,
			// an offset of 28,800,000 ms adds 28,800 s, so 10:00:00Z is shown as 18:00:00.
			SimpleDateFormat inputFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'", activity.getResources()
							.getConfiguration().locale);
			// The text "null" gives an empty hint line.
			if ((device.fetchedAt != null) && (!device.fetchedAt.equals("null"))) {
				try {
					Date finalDate = inputFormat.parse(device.fetchedAt);
					Calendar c = Calendar.getInstance();
					int gmtoffset = c.getTimeZone().getOffset(finalDate.getTime());
					c.setTime(finalDate);
					c.add(Calendar.SECOND, gmtoffset / 1000);
					holder.hintLine.setText(dateFormat.format(c.getTime()));
				} catch (Exception e) {
					// If parsing fails, the raw text is shown with its first five characters
					// dropped, T replaced by a space and Z removed. For example,
					// "yyyy-MM-ddTHH:mm:ssZ" becomes "MM-dd HH:mm:ss".
					Logger.e("DataMap", e.toString());
					holder.hintLine.setText(device.fetchedAt.substring(5)
							.replace("T", " ").replace("Z", ""));
				}
			} else {
				holder.hintLine.setText("");
			}
			// The text "null" hides the message line; any other value is shown.
			if (!device.firmware.equals("null")) {
				holder.uartMessage.setVisibility(View.VISIBLE);
				holder.uartMessage.setText(device.firmware);
			} else {
				holder.uartMessage.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

}
