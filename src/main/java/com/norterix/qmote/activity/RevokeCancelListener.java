/*
 * The cancel button of the revoke dialog only closes the dialog, without any cloud call.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class RevokeCancelListener implements MessageDialog.NegativeListener {
    final CloudActivity activity;

    RevokeCancelListener(CloudActivity host) {
        activity = host;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
