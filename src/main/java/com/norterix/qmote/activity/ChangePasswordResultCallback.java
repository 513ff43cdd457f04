/*
 * Reports the cloud's change-password response. Loading always closes first. Code 0 shows a
 * success toast, and any other code shows the returned text in a message under the cloud title.
 */
package com.norterix.qmote.activity;

import android.os.Handler;
import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class ChangePasswordResultCallback implements CloudClient.ResultCallback {
    final ChangePasswordConfirmListener parent;

    ChangePasswordResultCallback(ChangePasswordConfirmListener owner) {
        parent = owner;
    }

    @Override
    public void onResult(int code, String result, String param) {
        Logger.dismissLoading(parent.activity.loadingDialog);
        if (0 == code) {
            Logger.showToast(parent.activity.mContext,
                    Toast.LENGTH_SHORT, R.string.caution_c_change_successfully);
        } else {
            // Code 416 shows the same message and also re-runs the activity's login check 3000 ms
            // later, through ChangePasswordRetryRunnable on a Handler bound to the current
            // thread's looper.
            if (416 == code) {
                Logger.showMessage(parent.activity.mContext,
                        parent.activity.getResources().getString(R.string.cloud), result);
                (new Handler()).postDelayed(new ChangePasswordRetryRunnable(this), 3000L);
            } else { // just show cloud error message
                Logger.showMessage(parent.activity.mContext,
                        parent.activity.getResources().getString(R.string.cloud), result);
            }
        }
    }
}
