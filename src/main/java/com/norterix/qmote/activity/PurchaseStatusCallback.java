/*
 * Acts on the cloud's purchase status answer. With status 0, a "trial" or "purchased" message
 * loads the virtual qmote. Any other message opens PurchaseActivity and passes it the message and
 * expiry value. A nonzero status logs the error and shows a try-later toast.
 */
package com.norterix.qmote.activity;

import android.content.Intent;
import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.billing.PurchaseActivity;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class PurchaseStatusCallback implements CloudClient.ResultCallback {
    final MainActivity activity;

    PurchaseStatusCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(int status, String message, String value) {
        if (status == 0) {
            if (message.equals("trial") || message.equals("purchased")) {
                // The progress dialog is left up on this path and is dismissed only in the other
                // two branches.
                activity.loadVirtualQmote();
            } else {
                Logger.dismissProgress(activity.progressDialog);
                Intent intent = new Intent(activity, PurchaseActivity.class);
                // Both extras pass the raw status text and the reply value through unchanged.
                intent.putExtra("purchase_status", message);
                intent.putExtra("expired_at", value);
                activity.startActivity(intent);
                // Replaces the default activity transition with the app's own enter and exit
                // animations.
                activity.overridePendingTransition(R.transition.activity_change_enter, R.transition.activity_change_exit);
            }
        } else {
            Logger.dismissProgress(activity.progressDialog);
            Logger.error("MainActivity", message.toString());
            Logger.showToast(activity, Toast.LENGTH_SHORT, R.string.caution_c_try_later);
        }
    }
}
