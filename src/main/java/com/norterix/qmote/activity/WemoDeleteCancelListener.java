/*
 * The cancel button of the WeMo delete dialog only closes the dialog, leaving the device list
 * unchanged.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class WemoDeleteCancelListener implements MessageDialog.NegativeListener {
    final WemoDeleteLongClickListener parent;

    WemoDeleteCancelListener(WemoDeleteLongClickListener owner) {
        parent = owner;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
