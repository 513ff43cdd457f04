/*
 * Positive-button handler that opens the host activity's rename dialog and then dismisses the
 * dialog that was clicked.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class ApplyDialogListener implements MessageDialog.PositiveListener {
    final EditActivity activity;

    ApplyDialogListener(EditActivity host) {
        activity = host;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        activity.showRenameDialog();
        dialog.dismiss();
    }
}
