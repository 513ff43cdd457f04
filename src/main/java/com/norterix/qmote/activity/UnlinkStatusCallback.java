package com.norterix.qmote.activity;

import android.view.View;

import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.util.Logger;

class UnlinkStatusCallback implements CloudApiClient.StatusCallback {
    final UnlinkConfirmListener parent;

    UnlinkStatusCallback(UnlinkConfirmListener parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(Boolean status) {
        Logger.dismissProgress(parent.activity.loader);
        // A null or false status is treated as failure and leaves actions and buttons unchanged.
        if (status != null && status) {
            // The unlinked integration's actions go: function 16 for type 3, 23 for type 7 and 25
            // for every other type.
            if (parent.activity.type == 3) {
                parent.activity.application.qmoteManager.deleteAllActions(16);
            } else if (parent.activity.type == 7) {
                parent.activity.application.qmoteManager.deleteAllActions(23);
            } else {
                parent.activity.application.qmoteManager.deleteAllActions(25);
            }
            parent.activity.actionButton.setVisibility(View.VISIBLE);
            parent.activity.disconnectButton.setVisibility(View.GONE);
        }
    }
}
