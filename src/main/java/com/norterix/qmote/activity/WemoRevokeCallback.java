/*
 * Hides the platform activity's loader. It then deletes every action of function 18 on status 0,
 * or shows the cloud's message in an alert otherwise.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class WemoRevokeCallback implements CloudClient.ResultCallback {
    final WemoRevokeConfirmListener parent;

    WemoRevokeCallback(WemoRevokeConfirmListener parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(int status, String message, String value) {
        Logger.dismissProgress(parent.activity.loader);
        if (status == 0) {
            // Unlike UnlinkStatusCallback, this leaves the action and disconnect buttons
            // unchanged.
            parent.activity.application.qmoteManager.deleteAllActions(18);
        } else {
            Logger.showAlert(parent.activity.mContext, null, message);
        }
    }
}
