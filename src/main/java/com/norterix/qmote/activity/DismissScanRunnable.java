/*
 * Dismisses the activity's scan dialog through Logger.dismissProgress; the dialog field is read
 * when the runnable runs, not when it is built.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.util.Logger;

class DismissScanRunnable implements Runnable {
    final MainActivity activity;

    DismissScanRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Logger.dismissProgress(activity.scanDialog);
    }
}
