/*
 * Callback for an activation-status query on the platform screen. It always hides the loading
 * indicator, and warns the user only when no answer came back.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.util.Logger;

class ActivationFailureHandler implements CloudApiClient.StatusCallback {

    final PlatformActivity activity;

    ActivationFailureHandler(PlatformActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Boolean isActivated) {
        Logger.hideLoading(activity.loader);
        // A null result marks a failed query; true and false both pass silently here.
        if (isActivated == null) {
            Logger.showMessage(activity.mContext, 0, R.string.something_wrong);
        }
    }
}
