/*
 * Negative-button listener for a message dialog that only closes the dialog and changes nothing on
 * the platform screen.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class DialogDismissListener implements MessageDialog.NegativeListener {

    final PlatformActivity activity;

    DialogDismissListener(PlatformActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
