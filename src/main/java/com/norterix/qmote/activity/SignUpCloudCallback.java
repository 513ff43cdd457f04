/*
 * Handles the cloud reply to a sign-in from SignUpActivity: success goes to the main screen, error
 * 4111 offers to resend the confirmation mail, and any other error logs out of the provider that
 * was used and shows the message.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class SignUpCloudCallback implements CloudClient.ResultCallback {
    final SignUpActivity activity;

    SignUpCloudCallback(final SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int error, String message, String refreshToken) {
        // The loading dialog closes before either branch runs.
        Logger.dismissLoading(activity.loadingDialog);
        if (error == 0) {
            Logger.logDebug("SignUpActivity", "Login success");
            activity.goToMain();
        } else {
            Logger.logDebug("SignUpActivity", "false: " + message);
            if (error == 4111) {
                // The dialog text is the server message followed by the resend prompt, and the
                // trimmed email field is the resend address.
                activity.showMessageDialog(message + activity.getResources().getString(R.string.caution_c_resent_part),
                        activity.emailInput.getText().toString().trim());

            } else {
                // signInType 1 is set by the Facebook flow, so it logs out of Facebook; 2 logs out
                // of Google instead.
                if (activity.signInType == 1)
                    activity.app.cloudService.logoutFacebook();
                else if (activity.signInType == 2)
                    activity.app.cloudService.logoutGoogle();
                // The message argument holds the text shown to the user; 4111 shows it in the
                // resend dialog above.
                Logger.showTextMessage(activity.mContext, null, message);
            }
        }
    }
}
