package com.norterix.qmote.activity;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.util.Logger;

/**
 * Ends a cloud status request by dismissing the loading dialog. Only a null result counts as a
 * failure and shows the generic error message; true and false both show nothing.
 */
class ActionSetResultNotifier implements CloudApiClient.StatusCallback {
    final ActionSetActivity activity;

    ActionSetResultNotifier(ActionSetActivity host) {
        this.activity = host;
    }

    @Override
    public void onResult(Boolean result) {
        Logger.dismissLoading(this.activity.loadingDialog);
        if (result == null) {
            Logger.showMessage(this.activity.mContext, 0, R.string.something_wrong);
        }
    }
}
