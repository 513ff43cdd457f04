/*
 * First step of a two-request chain that runs while the loading dialog is shown. A non-null status
 * leads to cloud discovery, also asking the LIFX helper for power state when functionType is 16. A
 * null status ends the chain and dismisses the loading dialog.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.util.Logger;

class ActionSetModeCallback implements CloudApiClient.StatusCallback {

    final ActionSetActivity activity;

    ActionSetModeCallback(ActionSetActivity host) {
        this.activity = host;
    }

    @Override
    public void onResult(Boolean status) {
        if (status != null) {
            if (activity.functionType == 16) {
                activity.lifxLoginHelper.requestPowerState(null);
            }

            // The loading dialog stays up here. ActionSetNestedResultCallback dismisses it when
            // discovery answers.
            activity.cloudClient.discover(new ActionSetNestedResultCallback(this));
        } else {
            Logger.dismissLoading(activity.loadingDialog);
        }
    }
}
