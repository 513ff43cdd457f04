/*
 * Handles a cloud log sync result. On success, the response is parsed into log entries and shown.
 * On failure, the loader is hidden and the response text appears in an error dialog titled with
 * the cloud string. Status 416 also schedules a RestartIntroRunnable, which three seconds later
 * sends the user back to the intro screen.
 */
package com.norterix.qmote.activity;

import android.os.Handler;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class CloudSyncResultHandler implements CloudClient.ResultCallback {

    final PlatformActivity activity;

    CloudSyncResultHandler(PlatformActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int status, String response, String msg) {
        if (status == 0) {
            Logger.debug("PlatformActivity", "success, detail: " + response);
            activity.showLogs(activity.parseLogs(response));
        } else {
            if (status == 416) {
                Logger.hideLoading(activity.loader);
                Logger.showErrorDialog(activity.mContext, activity.getResources().getString(R.string.cloud),
                        response);
                // new Handler() binds to the calling thread's Looper, so this callback must arrive
                // on a thread that has one, such as the main thread.
                Handler handler = new Handler();
                RestartIntroRunnable r = new RestartIntroRunnable(this);
                // The 3000 ms delay keeps the error dialog on screen for a while before the
                // activity is replaced.
                handler.postDelayed(r, 3000L);
            } else {
                Logger.debug("PlatformActivity", "false: " + response);
                Logger.hideLoading(activity.loader);
                Logger.showErrorDialog(activity.mContext, activity.getResources().getString(R.string.cloud),
                        response);
            }
        }
    }
}
