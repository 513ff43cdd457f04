package com.norterix.qmote.activity;

import com.norterix.qmote.cloud.CloudClient;

/**
 * Stores the returned color for the device and refreshes the list when the request succeeds.
 */
class RenameCallback implements CloudClient.ResultCallback {
    final MainActivity activity;
    final String address;

    RenameCallback(MainActivity activity, String address) {
        this.activity = activity;
        this.address = address;
    }

    @Override
    public void onResult(int status, String message, String value) {
        // Status 0 is success; message carries the color and value is ignored. The list is
        // refreshed so the row shows it.
        if(status == 0) {
            activity.app.qmoteManager.setColor(address, message);
            activity.qmoteAdapter.notifyDataSetChanged();
        }
    }
}
