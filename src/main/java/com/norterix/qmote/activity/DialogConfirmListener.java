/*
 * Confirm button of a message dialog: it shows a loading indicator, asks the cloud service to
 * revoke the integration for this platform, and closes the dialog.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

import java.util.Locale;

class DialogConfirmListener implements MessageDialog.PositiveListener {

    final PlatformActivity activity;

    DialogConfirmListener(PlatformActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        // showLoading returns the indicator to store back on the activity, so
        // CloudUploadResultHandler can later hide that same instance.
        activity.loader = Logger.showLoading(activity.loader, activity.mContext);
        // Locale.ROOT keeps the lowercasing independent of the device language, so "IFTTT" becomes
        // "ifttt" even under a Turkish locale.
        activity.application.cloudService.revokeIntegrate(activity.platformName.toLowerCase(Locale.ROOT),
                new CloudUploadResultHandler(this));
        dialog.dismiss();
    }
}
