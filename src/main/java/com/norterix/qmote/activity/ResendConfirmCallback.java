/*
 * Handles the cloud reply to a resend-confirmation request by closing the loading dialog and
 * logging the outcome; neither branch shows anything to the user.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class ResendConfirmCallback implements CloudClient.ResultCallback {
    final ResendConfirmClickListener parent;

    ResendConfirmCallback(final ResendConfirmClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(int error, String message, String refreshToken) {
        Logger.dismissLoading(parent.activity.loadingDialog);
        if (error == 0) {
            Logger.logDebug("SignUpActivity", "resent confirm success");
        } else {
            // On failure, the message text goes to the debug log.
            Logger.logDebug("SignUpActivity", "false: " + message);
        }
    }
}
