/*
 * Handles the confirm button of the cloud screen's change-password dialog. It reads three trimmed
 * fields and stops with a toast when any is blank or the device is offline. Otherwise it closes
 * the dialog, shows loading and sends the change request. ChangePasswordResultCallback then hides
 * loading and reports the outcome.
 */
package com.norterix.qmote.activity;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

class ChangePasswordConfirmListener implements MessageDialog.PositiveListener {
    final CloudActivity activity;

    ChangePasswordConfirmListener(CloudActivity host) {
        activity = host;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        EditText oldEdit = (EditText) dialog.findViewById(R.id.change_password_old_edit);
        EditText newEdit = (EditText) dialog.findViewById(R.id.change_password_new_edit);
        EditText confirmedEdit = (EditText) dialog.findViewById(R.id.change_password_confirm_edit);
        String oldPasword = oldEdit.getText().toString().trim();
        String newPassword = newEdit.getText().toString().trim();
        String confirmPassword = confirmedEdit.getText().toString().trim();
        // The blank check runs before the network check, so an offline user with an empty field
        // sees the blank-field message. The new and confirmed passwords are not compared here;
        // both go to the cloud service.
        if (TextUtils.isEmpty(oldPasword)
                || TextUtils.isEmpty(newPassword)
                || TextUtils.isEmpty(confirmPassword)) {
            Logger.showToast(activity.mContext,
                    Toast.LENGTH_SHORT, R.string.caution_c_blank_field);
        } else if (!HttpHelper.isNetworkConnected(activity)) {
            Logger.showToast(activity.mContext,
                    Toast.LENGTH_SHORT, R.string.caution_c_internet_error);
        } else {
            // The dialog closes only on this branch; after a failed check it stays open so the
            // entries can be corrected.
            dialog.dismiss();
            // The loading dialog is kept on the activity so the result callback can dismiss it.
            activity.loadingDialog = Logger.showLoading(activity.loadingDialog, activity);
            activity.app.cloudService.changePassword(
                    oldPasword, newPassword, confirmPassword, new ChangePasswordResultCallback(this));
        }
    }
}
