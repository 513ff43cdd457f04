/*
 * Holds the config value from the cloud reply. On OK, it posts a ReloadRunnable that applies the
 * config on the UI thread and then closes the dialog.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

/**
 * The OK listener in the sync reload confirmation dialog.
 */
class ReloadConfirmListener implements MessageDialog.PositiveListener {
    final SyncReloadCallback parent;
    final String config;

    ReloadConfirmListener(SyncReloadCallback syncReloadCallback, String config) {
        parent = syncReloadCallback;
        this.config = config;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        // runOnUiThread runs the task at once when called on the UI thread, so the reload can
        // finish before the dialog is dismissed.
        parent.activity.runOnUiThread(new ReloadRunnable(this));
        dialog.dismiss();
    }
}
