package com.norterix.qmote.activity;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

/**
 * An asynchronous callback which dismisses the progress dialog and then
 * adds the returned qmote or shows the error message.
 */
class AddQmoteCallback implements CloudClient.ResultCallback {
    final MainActivity activity;

    AddQmoteCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int status, String message, final String value) {
        // Dismissed first so the dialog closes on both success and error.
        Logger.dismissProgress(activity.progressDialog);
        if (status == 0) {
            // On success message is the new address and value the last argument; no name is given.
            activity.addQmote(message, null, false, value);
        } else {
            Logger.showAlert(activity, "", message);
        }
    }
}
