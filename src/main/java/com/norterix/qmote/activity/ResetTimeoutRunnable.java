/*
 * Timeout for the configuration reset started by ResetConfigurationListener. It acts only if the
 * reset is still pending after the delay.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;

class ResetTimeoutRunnable implements Runnable {
    final ResetConfigurationListener parentListener;

    ResetTimeoutRunnable(ResetConfigurationListener l) {
        parentListener = l;
    }

    @Override
    public void run() {
        // If pendingAction is no longer 4, the reset has already been handled elsewhere and this
        // run does nothing.
        if (parentListener.activity.pendingAction == 4) {    // 4: reset cfg action
            parentListener.activity.pendingAction = 0;
            parentListener.activity.busy = false;

            // close loading dialog
            Logger.dismissLoading(parentListener.activity.loadingDialog);

            // dialog: "try again"
            Logger.showMessage(parentListener.activity, 0, R.string.caution_c_try_later);
        }
    }
}
