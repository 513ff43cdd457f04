/*
 * Positive-button handler that shows loading and asks the cloud service to resend the confirmation
 * mail to the address given at construction.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

/**
 * Resends the confirmation mail to the given address
 */
class ResendConfirmClickListener implements MessageDialog.PositiveListener {
    final String email;
    final SignUpActivity activity;

    ResendConfirmClickListener(final SignUpActivity activity, final String email) {
        this.activity = activity;
        this.email = email;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        Logger.logDebug("SignUpActivity", "click OK (to resend)");
        dialog.dismiss();
        // The loading dialog is stored on the activity so ResendConfirmCallback can close it when
        // the reply arrives.
        activity.loadingDialog = Logger.showLoading(activity.loadingDialog, activity.mContext);
        activity.app.cloudService.resendConfirmMail(email, new ResendConfirmCallback(this));
        dialog.dismiss();
    }
}
