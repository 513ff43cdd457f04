/*
 * Confirms logout. It logs out through the cloud service, then re-runs the activity's login check,
 * and only after that closes the dialog.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

class LogoutConfirmListener implements MessageDialog.PositiveListener {
    final CloudActivity activity;

    LogoutConfirmListener(CloudActivity host) {
        activity = host;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        activity.app.cloudService.logout();
        Logger.debug("CloudActivity", "logout update");
        activity.checkLoginState();
        dialog.dismiss();
    }
}
