/*
 * Negative-button handler that only dismisses the dialog; it changes no edit activity state.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class EditHideListener implements MessageDialog.NegativeListener {
    final EditActivity activity;

    EditHideListener(EditActivity a) {
        activity = a;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
