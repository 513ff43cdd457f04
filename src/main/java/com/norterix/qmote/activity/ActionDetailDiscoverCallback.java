/*
 * Receives the discovery result that the device-name dialog's refresh starts. It closes the
 * fragment's loading dialog and redraws the device list.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.util.Logger;

class ActionDetailDiscoverCallback implements CloudApiClient.StatusCallback {
    final ActionDetailRefreshListener parent;

    ActionDetailDiscoverCallback(ActionDetailRefreshListener owner) {
        parent = owner;
    }

    @Override
    public void onResult(Boolean status) {
        Logger.dismissLoading(parent.parent.fragment.loadingDialog);
        // A null or false status skips the redraw, but the loading dialog is already closed either
        // way.
        if (status != null && status) {
            parent.parent.sublineAdapter.notifyDataSetChanged();
        }
    }
}
