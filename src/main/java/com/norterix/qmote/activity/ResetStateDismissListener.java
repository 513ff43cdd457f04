/*
 * Negative-button handler that resets the edit activity's pendingAction to 0 before dismissing the
 * dialog.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class ResetStateDismissListener implements MessageDialog.NegativeListener {
    final EditActivity activity;

    ResetStateDismissListener(EditActivity a) {
        activity = a;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        activity.pendingAction = 0;
        dialog.dismiss();
    }
}
