package com.norterix.qmote.activity;

import android.os.Handler;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

/**
 * A callback which shows the cloud's message to users and goes to the intro page
 * when the status is 416.
 */
class StartupErrorCallback implements CloudClient.ResultCallback {
    final MainActivity activity;

    StartupErrorCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int status, String message, final String value) {
        // Any status other than 416 is ignored.
        if (status == 416) {
            //If the error code is 416, show message and go to intro page
            if (!activity.isFinishing()) {
                // Skipped while the activity finishes; the intro jump is scheduled either way,
                // with new Handler() bound to this thread's Looper.
                Logger.showAlert(activity.mContext, activity
                                .getResources().getString(R.string.cloud),
                        message);
            }
            //Go to intro page 3s later
            new Handler().postDelayed(new GotoIntroRunnable(this),
                    3000);
        }
    }
}
