/*
 * On confirmation, shows the activity's loader, asks the cloud client to unlink and closes the
 * dialog. UnlinkStatusCallback hides the loader and updates the activity when the answer arrives.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

class UnlinkConfirmListener implements MessageDialog.PositiveListener {
    final PlatformActivity activity;

    UnlinkConfirmListener(PlatformActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        activity.loader = Logger.showProgress(activity.loader, activity.mContext);
        activity.cloudClient.unlink(new UnlinkStatusCallback(this));
        dialog.dismiss();
    }
}
