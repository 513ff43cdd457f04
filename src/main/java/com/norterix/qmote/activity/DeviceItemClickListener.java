/*
 * Handles taps in the main device list. It looks up the tapped device by address and opens the
 * action screen only for mode 2 devices or devices that have a cloud id.
 */
package com.norterix.qmote.activity;

import android.view.View;
import android.widget.AdapterView;

import com.norterix.qmote.R;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.util.Logger;

class ProgramItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    ProgramItemClickListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        QmoteDevice device;
        // The address is read from the adapter's item, and the manager's record for that address
        // is used for the checks below.
        String bdAddress = ((QmoteDevice) activity.qmoteAdapter.getItem(position)).getAddress();

        device = activity.app.qmoteManager.findQmote(bdAddress);

        // Mode 2 opens the action screen even when the cloud id is empty. Any other mode needs a
        // non-empty cloud id, or an "unrecognized device" warning is shown instead.
        if (device.getMode() == 2) {
            activity.startActivityWithAddress(activity, ActionActivity.class, bdAddress);
        } else if (device.getCloudId().isEmpty()) {
            Logger.showWarning(activity, 0, R.string.caution_c_unrecognized_device1);
        } else {
            activity.startActivityWithAddress(activity, ActionActivity.class, bdAddress);
        }
    }
}
