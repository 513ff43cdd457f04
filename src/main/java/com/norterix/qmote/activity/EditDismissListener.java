/*
 * Negative-button handler that only dismisses its dialog and leaves the edit activity unchanged.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class EditDismissListener implements MessageDialog.NegativeListener {
    final EditActivity activity;

    EditDismissListener(EditActivity a) {
        activity = a;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
