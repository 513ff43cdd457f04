package com.norterix.qmote.activity;

import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;
import com.norterix.qmote.wemo.WemoKeyFetcher;

class WemoKeyCallback implements WemoKeyFetcher.Callback {
    final WemoPickListener parent;
    WemoKeyCallback(WemoPickListener owner) {
        parent = owner;
    }

    /**
     * The loading dialog opened in WemoPickListener closes on both outcomes. On success the list
     * gets the device's MAC address.
     */
    @Override
    public void onResult(boolean success, String macAddress) {
        // hide the loading dialog
        Logger.dismissLoading(parent.activity.loadingDialog);
        // add the device only if it's fetched successfully
        if (success) {
            parent.activity.wemoAdapter.items.add(macAddress);
            parent.activity.wemoAdapter.notifyDataSetChanged();
        } else {
            Logger.showToast(parent.activity.mContext,
                    Toast.LENGTH_SHORT, R.string.caution_c_wemo_sdu_fail);
        }
    }
}
