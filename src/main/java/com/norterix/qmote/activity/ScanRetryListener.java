/*
 * Refresh-button handler that calls scanLegacy(true) below Lollipop and scanLe(true) from Lollipop
 * on, while ScanDismissListener passes false. The dialog stays open.
 */
package com.norterix.qmote.activity;

import android.os.Build;

import com.norterix.qmote.fragment.MessageDialog;

class ScanRetryListener implements MessageDialog.RefreshListener {
    final MainActivity activity;

    ScanRetryListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            activity.scanLegacy(true);
        } else {
            activity.scanLe(true);
        }
    }
}
