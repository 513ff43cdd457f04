/*
 * Shows the loader, asks the cloud service to revoke the "wemo" integration and closes the dialog
 * at once. WemoRevokeCallback later hides the loader and removes the matching actions.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

class WemoRevokeConfirmListener implements MessageDialog.PositiveListener {
    final PlatformActivity activity;

    WemoRevokeConfirmListener(PlatformActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        // The returned dialog is stored back in the field so that the callback dismisses this same
        // instance.
        activity.loader = Logger.showProgress(activity.loader, activity.mContext);
        activity.application.cloudService.revokeIntegrate("wemo", new WemoRevokeCallback(this));
        dialog.dismiss();
    }
}
