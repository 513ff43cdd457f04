/*
 * Confirms a configuration reset. It sends the reset command and, only if the write succeeds,
 * marks the device as reset, sets pendingAction to 4, sets busy, and shows a loading dialog.
 * ResetTimeoutRunnable then gives up after 8 seconds unless pendingAction has changed by then.
 */
package com.norterix.qmote.activity;

import android.os.Handler;

import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Commands;
import com.norterix.qmote.util.Logger;

class ResetConfigurationListener implements MessageDialog.PositiveListener {
    final EditActivity activity;

    ResetConfigurationListener(EditActivity a) {
        activity = a;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        // writeCommand returning false skips all state changes; the dialog is still dismissed
        // below.
        if (activity.writeCommand(Commands.CONFIG_RESET)) {
            activity.app.qmoteManager.setResetFlag(activity.device.getAddress(), 1);

            // initiate timer
            activity.pendingAction = 4; // 4: reset cfg action
            activity.busy = true;
            activity.loadingDialog = Logger.showLoading(activity.loadingDialog, activity);

            Logger.debug("EditActivity", "send command: configuration reset");

            // The Handler is bound to the calling thread's looper, so the timeout runs on that
            // thread 8000 ms later.
            new Handler().postDelayed(new ResetTimeoutRunnable(this), 8000);
        }

        // Dismissal happens after the command attempt, whether or not the write succeeded.
        dialog.dismiss();
    }
}
