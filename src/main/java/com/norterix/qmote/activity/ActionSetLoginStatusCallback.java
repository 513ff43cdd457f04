/*
 * Reacts to a cloud login check on the action set screen, with three outcomes keyed on a nullable
 * status: null, false and true. The true branch keeps the loading dialog open and hands off to
 * discovery, whose callback closes it.
 */
package com.norterix.qmote.activity;

import android.view.View;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.util.Logger;

class ActionSetLoginStatusCallback implements CloudApiClient.StatusCallback {
    final ActionSetActivity activity;

    ActionSetLoginStatusCallback(ActionSetActivity host) {
        activity = host;
    }

    @Override
    public void onResult(Boolean status) {
        // Null is treated as a network failure: loading closes, a toast shows and the bottom
        // buttons are hidden.
        if (status == null) {
            Logger.dismissLoading(activity.loadingDialog);
            activity.showToast(activity.getResources().getString(
                    R.string.caution_c_internet_error));
            activity.bottomButtonLayout.setVisibility(View.INVISIBLE);
        } else if (!status) {
            Logger.dismissLoading(activity.loadingDialog);
            activity.bottomButtonLayout.setVisibility(View.VISIBLE);
        } else {
            // Loading stays up here because ActionSetDiscoverCallback dismisses it after
            // discovery.
            activity.bottomButtonLayout.setVisibility(View.INVISIBLE);
            if (activity.functionType == 16) {
                activity.lifxLoginHelper.requestPowerState(null);
            }
            activity.cloudClient.discover(new ActionSetDiscoverCallback(this));
        }
    }
}
