/*
 * Negative-button handler that closes a SignUpActivity message dialog without touching the sign-up
 * fields or any pending request.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class SignUpDialogDismissListener implements MessageDialog.NegativeListener {
    final SignUpActivity activity;

    SignUpDialogDismissListener(SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
