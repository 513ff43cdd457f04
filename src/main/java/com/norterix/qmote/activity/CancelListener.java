package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

/**
 * The cancel listener in the sync reload confirmation dialog.
 */
class CancelListener implements MessageDialog.NegativeListener {
    final SyncReloadCallback parent;

    CancelListener(SyncReloadCallback syncReloadCallback) {
        parent = syncReloadCallback;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        // Closes the prompt without reloading, so the current settings stay unchanged.
        dialog.dismiss();
    }
}
