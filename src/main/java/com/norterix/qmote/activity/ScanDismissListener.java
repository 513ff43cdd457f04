package com.norterix.qmote.activity;

import android.content.DialogInterface;
import android.os.Build;

/**
 * The interface definition for a callback to be invoked when the scan dialog is dismissed.
 */
class ScanDismissListener implements DialogInterface.OnDismissListener {
    final MainActivity activity;

    ScanDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Passing false stops scanning on the same API branch ScanRetryListener uses to start it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            activity.scanLegacy(false);
        } else {
            activity.scanLe(false);
        }
    }
}
