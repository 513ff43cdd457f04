/*
 * Handles the result of the revoke request. It always closes the loading dialog first. Success
 * clears all local cloud ids; status 416 shows the server message and checks the login state 3
 * seconds later; any other failure shows the server message.
 */
package com.norterix.qmote.activity;

import android.os.Handler;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class RevokeResultCallback implements CloudClient.ResultCallback {
    final RevokeConfirmListener confirmListener;

    RevokeResultCallback(RevokeConfirmListener l) {
        confirmListener = l;
    }

    @Override
    public void onResult(int result, String message, String extra) {
        // Dismissing before branching makes sure the loading dialog closes for every result code.
        Logger.dismissLoading(confirmListener.activity.loadingDialog);

        if (result == 0) {
            confirmListener.activity.app.qmoteManager.clearCloudIds();

            Logger.showMessage(confirmListener.activity.mContext, 0, R.string.cloud_id_revoke_success);
        } else if (result == 416) {
            Logger.showTitledMessage(confirmListener.activity.mContext, confirmListener.activity.getResources().getString(R.string.cloud), message);
            // RevokeRetryRunnable reaches the activity through this callback's confirmListener and
            // calls checkLoginState after 3000 ms.
            new Handler().postDelayed(new RevokeRetryRunnable(this), 3000);
        } else {
            Logger.showTitledMessage(confirmListener.activity.mContext, confirmListener.activity.getResources().getString(R.string.cloud), message);
        }
    }
}
