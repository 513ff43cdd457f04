package com.norterix.qmote.activity;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

/**
 * Cloud rename result. On failure the server's message is shown, and the local name is kept.
 */
class RenameCloudCallback implements CloudClient.ResultCallback {
    final RenameDeviceListener parentListener;

    RenameCloudCallback(RenameDeviceListener l) {
        parentListener = l;
    }

    @Override
    public void onResult(int result, String message, String extra) {
        if (result == 0) {
            Logger.debug("EditActivity", "cloud rename OK");

        } else {
            Logger.showTitledMessage(parentListener.activity, parentListener.activity.getString(R.string.cloud), message);
        }
    }
}
