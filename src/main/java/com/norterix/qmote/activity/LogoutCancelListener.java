/*
 * The cancel button of the logout dialog only closes the dialog; the session is left as it was.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class LogoutCancelListener implements MessageDialog.NegativeListener {
    final CloudActivity activity;

    LogoutCancelListener(CloudActivity host) {
        activity = host;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
