/*
 * On confirmation, stops QService if it is running, then finishes the activity and dismisses the
 * dialog.
 */
package com.norterix.qmote.activity;

import android.content.Intent;

import com.norterix.qmote.QService;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

class ExitConfirmListener implements MessageDialog.PositiveListener {
    final MainActivity activity;

    ExitConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        // The check makes the stop request and its log line happen only while the service is
        // actually running.
        if (Logger.isServiceRunning(QService.class, activity)) {
            activity.stopService(new Intent(activity, QService.class));
            Logger.debug("MainActivity", "stop service");
        }
        activity.finish();
        dialog.dismiss();
    }
}
