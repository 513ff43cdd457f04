package com.norterix.qmote.activity;

import com.norterix.qmote.util.Logger;

/**
 * Reloads the synced qmote configuration while a progress dialog is shown, then refreshes the UI.
 */
class ReloadRunnable implements Runnable {
    final ReloadConfirmListener parent;

    ReloadRunnable(ReloadConfirmListener reloadConfirmListener) {
        parent = reloadConfirmListener;
    }

    @Override
    public void run() {
        // showProgress returns the dialog to keep, so dismissProgress below closes the same
        // instance.
        parent.parent.activity.progressDialog = Logger.showProgress(parent.parent.activity.progressDialog, parent.parent.activity);
        parent.parent.activity.parseConfig(parent.parent.address, parent.config);
        Logger.dismissProgress(parent.parent.activity.progressDialog);
        // Runs after parsing so the UI shows the reloaded settings.
        parent.parent.activity.refreshUi();
    }
}
