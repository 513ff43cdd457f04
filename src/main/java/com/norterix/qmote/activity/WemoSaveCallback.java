package com.norterix.qmote.activity;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class WemoSaveCallback implements CloudClient.ResultCallback {
    final ActionSetActivity activity;

    WemoSaveCallback(final ActionSetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int error, String message, String refreshToken) {
        // On success, the loading dialog stays open for saveAction. Only a failure closes it here
        // and shows the message text.
        if (error == 0) {
            Logger.logDebug("ActionSetActivity", "save wemo to cloud");
            activity.saveAction();
        } else {
            Logger.dismissLoading(activity.loadingDialog);
            activity.showToast(message);
        }
    }
}
