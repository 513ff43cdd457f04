/*
 * Second step after ActionSetModeCallback's discovery request. It always dismisses the loading
 * dialog first. On a non-null result it opens the nest fragment when functionType is 25, and the
 * action fragment for any other type.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.util.Logger;

class ActionSetNestedResultCallback implements CloudApiClient.StatusCallback {

    final ActionSetModeCallback parent;

    ActionSetNestedResultCallback(ActionSetModeCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(Boolean resultNested) {
        Logger.dismissLoading(parent.activity.loadingDialog);
        if (resultNested != null) {
            if (parent.activity.functionType == 25) {
                parent.activity.showNestFragment();
            } else {
                parent.activity.showActionFragment();
            }
        }
    }
}
