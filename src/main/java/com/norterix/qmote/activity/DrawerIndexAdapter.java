/*
 * Builds the navigation drawer rows. Each row gets an icon and a label chosen by its position. The
 * position order must match the switch in DrawerItemClickListener, which decides what a tap on
 * each row does.
 */
package com.norterix.qmote.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norterix.qmote.R;

class DrawerIndexAdapter extends BaseAdapter {
    final MainActivity activity;

    DrawerIndexAdapter(MainActivity a) {
        activity = a;
    }

    @Override
    public int getCount() {
        // Fixed at six rows, positions 0 to 5; getView and DrawerItemClickListener both handle
        // exactly these positions.
        return 6;
    }

    @Override
    public Object getItem(int position) {
        // No backing data objects exist, so every position returns null; rows are identified by
        // position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row view is inflated on every call, and convertView is not reused.
        View view = activity.getLayoutInflater().inflate(R.layout.drawer_index, null);

        ImageView iv = (ImageView) view.findViewById(R.id.drawer_index_icon);
        TextView tv = (TextView) view.findViewById(R.id.drawer_index_name);

        // set name and icon of each item
        switch (position) {
            case 0:
                iv.setImageResource(R.drawable.drawer_account);
                tv.setText(activity.getString(R.string.account));
                break;

            case 1:
                iv.setImageResource(R.drawable.drawer_tutorial);
                tv.setText(activity.getString(R.string.tutorial));
                break;

            case 2:
                iv.setImageResource(R.drawable.drawer_license);
                tv.setText(R.string.licences);
                break;

            case 3:
                iv.setImageResource(R.drawable.drawer_faq);
                tv.setText(R.string.faq);
                break;

            case 4:
                iv.setImageResource(R.drawable.drawer_whats_new);
                tv.setText(R.string.whats_new);
                break;

            case 5:
                // Position 5 differs from the other rows: it has no icon, smaller text, and a gray
                // hint color, which sets it apart from the five icon rows above it.
                iv.setVisibility(View.GONE); // do not show icon for about item
                tv.setTextSize(15);
                tv.setTextColor(activity.getResources().getColor(R.color.gray_hint));
                tv.setText(activity.getString(R.string.about));
                break;

            default:
                break;
        }

        return view;
    }
}
