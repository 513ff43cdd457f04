/*
 * The cancel button of the change-password dialog only closes the dialog, without sending
 * anything.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class ChangePasswordCancelListener implements MessageDialog.NegativeListener {
    final CloudActivity activity;

    ChangePasswordCancelListener(CloudActivity host) {
        activity = host;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
