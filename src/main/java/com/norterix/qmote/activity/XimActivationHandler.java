/*
 * Callback for the xim activation-status query. It logs the answer and hides the loader. Only on
 * an explicit true does it swap the action button for the disconnect button.
 */
package com.norterix.qmote.activity;

import android.view.View;

import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.util.Logger;

class XimActivationHandler implements CloudApiClient.StatusCallback {

    final PlatformActivity activity;

    XimActivationHandler(PlatformActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Boolean isActivated) {
        Logger.debug("PlatformActivity", "xim isActivated: " + isActivated);
        Logger.hideLoading(activity.loader);
        // The null check must come first because unboxing a null Boolean throws; null and false
        // both leave the buttons unchanged.
        if (isActivated != null && isActivated) {
            activity.actionButton.setVisibility(View.GONE);
            activity.disconnectButton.setVisibility(View.VISIBLE);
        }
    }
}
