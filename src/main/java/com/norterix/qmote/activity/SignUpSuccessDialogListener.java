/*
 * OK handler for the successful sign-up dialog; it closes the dialog, then leaves SignUpActivity
 * as the back key would.
 */
package com.norterix.qmote.activity;

import android.content.DialogInterface;

class SignUpSuccessDialogListener implements DialogInterface.OnClickListener {
    final SignUpResultCallback parent;

    SignUpSuccessDialogListener(SignUpResultCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        parent.activity.onBackPressed();
    }
}
