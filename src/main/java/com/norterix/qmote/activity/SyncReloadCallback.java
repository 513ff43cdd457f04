/*
 * Only a status-0 reply whose message is "true" opens the dialog. The reply's value becomes the
 * config given to ReloadConfirmListener, and ReloadRunnable reads this callback's address back.
 * Every other reply is ignored without feedback.
 */
package com.norterix.qmote.activity;

import android.view.WindowManager;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.fragment.MessageDialog;

/**
 * A callback which asks the user to confirm reloading the synced qmote settings when the cloud answers "true".
 */
class SyncReloadCallback implements CloudClient.ResultCallback {
    final MainActivity activity;
    final String address;

    SyncReloadCallback(MainActivity activity, String address) {
        this.activity = activity;
        this.address = address;
    }

    @Override
    public void onResult(int status, String message, final String value) {
        if (status == 0) {
            if (message.equals("true")) {
                MessageDialog dialog = new MessageDialog(activity);
                dialog.setTitle(R.string.cloud);
                dialog.setMessage(R.string.sync_reload);
                // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog window reach the windows
                // behind it, so the screen underneath stays usable.
                dialog.setPositiveButton(R.string.dialog_ok, new ReloadConfirmListener(this, value)).setNegativeButton(R.string.dialog_cancel, new CancelListener(this)).getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                dialog.show();
            }
        }
    }
}
