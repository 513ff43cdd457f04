/*
 * Lists four fixed license texts, one string resource per position; each item and its id are
 * simply the position.
 */
package com.norterix.qmote.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norterix.qmote.R;

/**
 * The adapter listing the open-source licenses.
 */
class LicenseAdapter extends BaseAdapter {
    final MainActivity activity;

    LicenseAdapter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // This count must match the cases in getView; a position without a case would show a row
        // with no license text.
        return 4;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call and convertView is never reused, so no rows are
        // recycled while scrolling.
        View view = activity.getLayoutInflater().inflate(R.layout.item_text, null);
        TextView textView = (TextView) view.findViewById(R.id.item_txtDefault);
        // setTextSize(float) takes scaled pixels, while setPadding takes raw pixels, 15 on each
        // side.
        textView.setTextSize(17f);
        textView.setPadding(15, 15, 15, 15);
        switch (position) {
            case 0:
                textView.setText(R.string.license_rx_android);
                break;
            case 1:
                textView.setText(R.string.license_event_bus);
                break;
            case 2:
                textView.setText(R.string.license_android_segmented);
                break;
            case 3:
                textView.setText(R.string.license_color_picker);
                break;
        }
        return view;
    }
}
