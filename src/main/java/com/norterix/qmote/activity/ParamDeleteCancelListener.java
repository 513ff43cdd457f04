/*
 * The cancel button of the parameter-delete dialog only closes the dialog, leaving the parameter
 * list unchanged.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class ParamDeleteCancelListener implements MessageDialog.NegativeListener {
    final ParamLongClickListener parent;

    ParamDeleteCancelListener(ParamLongClickListener owner) {
        parent = owner;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
