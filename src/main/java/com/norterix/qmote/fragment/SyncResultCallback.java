/*
 * Ends a device discovery started from the picker's refresh action. It always dismisses the
 * loading dialog, and refreshes the list only on a true result; false or null leaves the list as
 * it was.
 */
package com.norterix.qmote.fragment;

import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.util.Logger;

class SyncResultCallback implements CloudApiClient.StatusCallback {
    final ConnectionCheckListener parent;

    SyncResultCallback(ConnectionCheckListener parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(Boolean result) {
        Logger.dismissLoading(parent.parent.fragment.loadingDialog);
        if (result != null && result) {
            parent.parent.adapter.notifyDataSetChanged();
        }
    }
}
