/*
 * Applies a new device name from the rename dialog. It renames the device locally, updates the
 * shown name, and then tries to sync the name to the cloud; cloud failures are reported by
 * RenameCloudCallback.
 */
package com.norterix.qmote.activity;

import android.text.TextUtils;
import android.widget.EditText;

import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

class RenameDeviceListener implements MessageDialog.PositiveListener {
    final EditActivity activity;
    final EditText input;

    RenameDeviceListener(EditActivity a, EditText etv) {
        activity = a;
        input = etv;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();

        // Input is trimmed first, so a name made only of spaces counts as blank and shows a
        // warning without renaming.
        String text = input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            activity.showBlankFieldWarning();
        } else {
            // pendingAction is reset to 0 before renaming, which clears any pending action on the
            // edit screen.
            activity.pendingAction = 0;
            activity.app.qmoteManager.rename(activity.device.getAddress(), text);
            activity.nameText.setText(text);

            // Cloud sync needs a login, a network connection and a non-null device token; without
            // them the name changes only on this device.
            if (activity.app.cloudService.isLoggedIn() && HttpHelper.isNetworkConnected(activity) && activity.device.getToken() != null) {
                Logger.debug("EditActivity", "has token");
                // sync the new name to the cloud
                activity.app.cloudService.renameDevice(activity.device.getToken(), text, new RenameCloudCallback(this));
            }
        }
    }
}
