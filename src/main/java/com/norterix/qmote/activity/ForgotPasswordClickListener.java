/*
 * Handles the positive button of the forgot-password dialog: it closes the dialog, checks the
 * entered email and the network, then shows loading and asks the cloud service to send a reset,
 * with ForgotPasswordCallback handling the reply.
 */
package com.norterix.qmote.activity;

import android.text.TextUtils;
import android.widget.EditText;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

class ForgotPasswordClickListener implements MessageDialog.PositiveListener {
    final SignUpActivity activity;
    final EditText input;

    ForgotPasswordClickListener(final SignUpActivity activity, final EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
        // Whitespace around the address is trimmed before validation.
        String forgotEmail = input.getText().toString().trim();
        // A blank or malformed address shows the blank-field caution.
        if (!TextUtils.isEmpty(forgotEmail) && Logger.isValidEmail(forgotEmail)) {
            // Without a connection the internet error shows and no request is sent.
            if (!HttpHelper.isNetworkConnected(activity.mContext))
                Logger.showMessage(activity.mContext, 0, R.string.caution_c_internet_error);
            else {
                dialog.dismiss();
                // The loading dialog is kept on the activity so the callback can close it.
                activity.loadingDialog = Logger.showLoading(activity.loadingDialog, activity.mContext);
                activity.app.cloudService.forgetPassword(forgotEmail, new ForgotPasswordCallback(this));
            }
        } else {
            Logger.showMessage(activity.mContext, 0, R.string.caution_c_blank_field);
        }
    }
}
