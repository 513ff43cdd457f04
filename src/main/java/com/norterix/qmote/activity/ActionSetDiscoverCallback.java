/*
 * Finishes the login-then-discover sequence of the action set screen. It hides the loading dialog
 * and shows the next fragment.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.util.Logger;

class ActionSetDiscoverCallback implements CloudApiClient.StatusCallback {
    final ActionSetLoginStatusCallback parent;

    ActionSetDiscoverCallback(ActionSetLoginStatusCallback owner) {
        parent = owner;
    }

    @Override
    public void onResult(Boolean status) {
        Logger.dismissLoading(parent.activity.loadingDialog);
        // The status is ignored here. Function type 25 gets the Nest fragment, and every other
        // type gets the action fragment.
        if (parent.activity.functionType == 25) {
            parent.activity.showNestFragment();
        } else {
            parent.activity.showActionFragment();
        }
    }
}
