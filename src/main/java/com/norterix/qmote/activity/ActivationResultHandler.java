/*
 * Callback for an activation-status query. Once any answer arrives, it swaps the action button for
 * the disconnect button and starts a cloud discovery.
 */
package com.norterix.qmote.activity;

import android.view.View;

import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.util.Logger;

class ActivationResultHandler implements CloudApiClient.StatusCallback {

    final PlatformActivity activity;

    ActivationResultHandler(PlatformActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Boolean isActivated) {
        Logger.hideLoading(activity.loader);
        // Any non-null value counts as an answer here, false included; only null leaves the
        // buttons and discovery untouched.
        if (isActivated != null) {
            activity.actionButton.setVisibility(View.GONE);
            activity.disconnectButton.setVisibility(View.VISIBLE);
            activity.cloudClient.discover(null);
        }
    }
}
