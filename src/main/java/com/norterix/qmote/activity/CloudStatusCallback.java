/*
 * Receives the cloud status result for the account screen. On success it opens the purchase screen
 * with the returned values; on failure it logs the result and shows a "try later" message.
 */
package com.norterix.qmote.activity;

import android.content.Intent;

import com.norterix.qmote.R;
import com.norterix.qmote.billing.PurchaseActivity;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class CloudStatusCallback implements CloudClient.ResultCallback {
    final CloudActivity activity;

    CloudStatusCallback(CloudActivity a) {
        activity = a;
    }

    @Override
    public void onResult(int result, String tag, String extra) {
        // The loading dialog is dismissed before branching, so it closes on both success and
        // failure.
        Logger.dismissLoading(activity.loadingDialog);

        if (result == 0) { // success
            // On success, tag becomes the "purchase_status" extra and extra becomes the
            // "expired_at" extra for the purchase screen.
            Intent intent = new Intent(activity, PurchaseActivity.class);
            intent.putExtra("purchase_status", tag);
            intent.putExtra("expired_at", extra);

            activity.startActivity(intent);
            activity.overridePendingTransition(R.transition.activity_change_enter, R.transition.activity_change_exit);
        } else {
            Logger.error("CloudActivity", tag.toString());
            Logger.showMessage(activity, 0, R.string.caution_c_try_later);
        }
    }
}
