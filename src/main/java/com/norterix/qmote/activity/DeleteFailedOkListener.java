/*
 * OK handler for the delete-failure dialog; it only dismisses the dialog and keeps the parent
 * listener reference.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class DeleteFailedOkListener implements MessageDialog.PositiveListener {
    final DeleteDeviceListener parentListener;

    DeleteFailedOkListener(DeleteDeviceListener l) {
        parentListener = l;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
