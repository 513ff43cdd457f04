/*
 * OK handler for the failed sign-up dialog: it closes the dialog and clears the email, password
 * and confirm fields, so the user fills in the form again.
 */
package com.norterix.qmote.activity;

import android.content.DialogInterface;

class SignUpErrorDialogListener implements DialogInterface.OnClickListener {
    final SignUpResultCallback parent;

    SignUpErrorDialogListener(SignUpResultCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        parent.activity.emailInput.setText("");
        parent.activity.passwordInput.setText("");
        parent.activity.confirmInput.setText("");
    }
}
