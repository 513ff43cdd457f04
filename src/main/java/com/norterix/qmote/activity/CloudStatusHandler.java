/*
 * Reacts to a cloud status result by showing or hiding the platform screen's disconnect button.
 * When the activity's type is 1, it also reveals the log area and loads the IFTTT devices.
 */
package com.norterix.qmote.activity;

import android.view.View;

import com.norterix.qmote.cloud.CloudClient;

class CloudStatusHandler implements CloudClient.ResultCallback {

    final PlatformActivity activity;

    CloudStatusHandler(PlatformActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int status, String response, String msg) {
        // Status 0 marks success; every other status hides the disconnect button.
        if (status == 0) {
            activity.disconnectButton.setVisibility(View.VISIBLE);
            // The log layout and device loading are touched only when type is 1; other types just
            // get the button.
            if (activity.type == 1) {
                activity.logLayout.setVisibility(View.VISIBLE);
                activity.loadIftttDevices();
            }
        } else {
            activity.disconnectButton.setVisibility(View.GONE);
        }
    }
}
