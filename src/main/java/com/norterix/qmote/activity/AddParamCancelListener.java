/*
 * The cancel button of the add-parameter dialog only closes the dialog, so nothing typed is kept.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class AddParamCancelListener implements MessageDialog.NegativeListener {
    final AddParamClickListener parent;

    AddParamCancelListener(AddParamClickListener owner) {
        parent = owner;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
