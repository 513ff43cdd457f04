/*
 * Negative-button handler for a SignUpActivity message dialog; tapping it closes the dialog and
 * leaves the form as entered.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class SignUpDialogCancelListener implements MessageDialog.NegativeListener {
    final SignUpActivity activity;

    SignUpDialogCancelListener(final SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
