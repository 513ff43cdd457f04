package com.norterix.qmote.activity;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.TokenHolder;
import com.norterix.qmote.util.Logger;

class ActionSaveCallback implements CloudClient.ResultCallback {
    final ActionActivity activity;
    final Action action;

    ActionSaveCallback(final ActionActivity activity, final Action action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onResult(int error, String message, String refreshToken) {
        Logger.dismissLoading(activity.dialogHelper);
        // Opens the editor for the action only after the cloud call succeeds, then stores the
        // returned device list. A failure logs the message text and asks the user to try later.
        if (error == 0) {
            activity.openActionSet(action);
            TokenHolder.getInstance().setDeviceList(message);
        } else {
            Logger.logError("ActionActivity", message);
            Logger.showMessage(activity, 0, R.string.caution_c_try_later);
        }
    }
}
