/*
 * Confirms revoking the cloud id. It checks the network first and, if connected, shows a loading
 * dialog and starts the revoke request, whose result goes to RevokeResultCallback.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

class RevokeConfirmListener implements MessageDialog.PositiveListener {
    final CloudActivity activity;

    RevokeConfirmListener(CloudActivity a) {
        activity = a;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        // With no network the dialog stays open and only an internet error is shown, so the user
        // can retry.
        if (!HttpHelper.isNetworkConnected(activity)) {
            Logger.showMessage(activity.mContext, 0, R.string.caution_c_internet_error);
        } else {
            dialog.dismiss();

            activity.loadingDialog = Logger.showLoading(activity.loadingDialog, activity);
            // The loading dialog stored here is dismissed by RevokeResultCallback when the request
            // finishes.
            activity.app.cloudService.revoke(new RevokeResultCallback(this));

            dialog.dismiss();
        }
    }
}
