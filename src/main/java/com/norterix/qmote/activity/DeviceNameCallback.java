package com.norterix.qmote.activity;

import com.norterix.qmote.cloud.CloudClient;

/**
 * A callback that stores the returned device colour when the request succeeds.
 */
class DeviceNameCallback implements CloudClient.ResultCallback {
    final MainActivity activity;
    final String address;

    DeviceNameCallback(MainActivity activity, String address) {
        this.activity = activity;
        this.address = address;
    }

    @Override
    public void onResult(int status, String message, String value) {
        // Only status 0 stores the color. Unlike RenameCallback, the list is not refreshed, so rows
        // update on their next redraw.
        if(status == 0) {
            activity.app.qmoteManager.setColor(address, message);
        }
    }
}
