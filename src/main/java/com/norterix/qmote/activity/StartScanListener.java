package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

/**
 * The OK listener which starts scanning and dismisses the dialog.
 */
class StartScanListener implements MessageDialog.PositiveListener {
    final MainActivity activity;

    StartScanListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        // Scanning starts before the dialog is dismissed.
        activity.startScan();
        dialog.dismiss();
    }
}
