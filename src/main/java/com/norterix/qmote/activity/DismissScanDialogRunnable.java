/*
 * Closes the activity's scan dialog by passing it to Logger.dismissProgress each time the runnable
 * runs.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.util.Logger;

class DismissScanDialogRunnable implements Runnable {
    final MainActivity activity;

    DismissScanDialogRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Logger.dismissProgress(activity.scanDialog);
    }
}
