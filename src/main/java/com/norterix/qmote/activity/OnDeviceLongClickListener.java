package com.norterix.qmote.activity;

import android.view.View;
import android.widget.AdapterView;

import com.norterix.qmote.model.QmoteDevice;

/**
 * A callback which is executed when the device item on the list is long clicked. It opens the edit activity for the item.
 */
class OnDeviceLongClickListener implements AdapterView.OnItemLongClickListener {
    final MainActivity activity;

    OnDeviceLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // The position indexes the activity's adapter, whose items are QmoteDevice objects; the
        // edit screen is keyed by the device address.
        String address = ((QmoteDevice) activity.qmoteAdapter.getItem(position)).getAddress();
        activity.startActivityWithAddress(activity, EditActivity.class,
                address);
        // Returning true consumes the long click, so no ordinary item click follows.
        return true;
    }
}
