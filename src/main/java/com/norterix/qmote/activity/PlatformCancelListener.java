/*
 * Negative-button handler for the platform activity's dialogs; clicking it closes the dialog and
 * does nothing else.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class PlatformCancelListener implements MessageDialog.NegativeListener {
    final PlatformActivity activity;

    PlatformCancelListener(PlatformActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
