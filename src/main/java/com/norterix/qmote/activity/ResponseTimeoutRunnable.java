/*
 * Timeout for a pending action with code 2 on the edit screen. It resets the state, closes the
 * loading dialog, and asks the user to try later.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;

class ResponseTimeoutRunnable implements Runnable {
    final EditActivity activity;

    ResponseTimeoutRunnable(EditActivity a) {
        activity = a;
    }

    @Override
    public void run() {
        // Does nothing unless pendingAction is still 2, so an action finished elsewhere is not
        // reported as failed.
        if (activity.pendingAction == 2) {
            activity.pendingAction = 0;

            Logger.dismissLoading(activity.loadingDialog);

            Logger.showMessage(activity, 0, R.string.caution_c_try_later);

            activity.busy = false;
        }
    }
}
