package com.norterix.qmote.activity;

import android.app.AlertDialog;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class SignUpResultCallback implements CloudClient.ResultCallback {
    final SignUpActivity activity;

    SignUpResultCallback(final SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int error, String message, String refreshToken) {
        Logger.dismissLoading(activity.loadingDialog);
        // On success, the user must acknowledge the dialog before leaving sign-up. On failure, the
        // message text is shown and OK clears the form.
        if (error == 0) {
            new AlertDialog.Builder(activity).setTitle(R.string.caution_t_sign_up_successfully)
                    .setPositiveButton(R.string.dialog_ok, new SignUpSuccessDialogListener(this))
                    .setMessage(R.string.caution_c_sign_up_successfully).create().show();
        } else {
            new AlertDialog.Builder(activity).
                    setPositiveButton(R.string.dialog_ok, new SignUpErrorDialogListener(this))
                    .setMessage(message).create().show();
        }
    }
}
