package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

/**
 * Confirms saving. The loading dialog is shown before saveDeviceChanges and kept in loadingDialog
 * for later dismissal.
 */
class ConfirmSaveListener implements MessageDialog.PositiveListener {
    final EditActivity activity;

    ConfirmSaveListener(EditActivity a) {
        activity = a;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
        activity.loadingDialog = Logger.showLoading(activity.loadingDialog, activity);
        activity.saveDeviceChanges();
    }
}
