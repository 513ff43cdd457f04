/*
 * Clears the main activity's bonding-keys flag whenever the dialog is dismissed, so that dialog
 * can be shown again later.
 */
package com.norterix.qmote.activity;

import android.content.DialogInterface;

class MainDialogDismissListener implements DialogInterface.OnDismissListener {
    final MainActivity activity;

    MainDialogDismissListener(MainActivity a) {
        activity = a;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.bondingKeysDialogShown = false;
    }
}
