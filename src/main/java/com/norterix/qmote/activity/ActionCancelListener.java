/*
 * Negative-button handler for a MessageDialog in ActionActivity: closing the dialog is its whole
 * effect, and no action is touched.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class ActionCancelListener implements MessageDialog.NegativeListener {
    final ActionActivity activity;

    ActionCancelListener(final ActionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
