/*
 * Confirm button of the write-settings dialog raised by FunctionItemClickListener. It closes the
 * dialog and opens the system screen where the user can let this app modify system settings.
 */
package com.norterix.qmote.activity;

import android.content.Intent;
import android.provider.Settings;

import com.norterix.qmote.fragment.MessageDialog;

class WriteSettingsDialogListener implements MessageDialog.PositiveListener {

    final FunctionItemClickListener parentListener;

    WriteSettingsDialogListener(FunctionItemClickListener listener) {
        parentListener = listener;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        // Dismissing first means the dialog is no longer showing when the user comes back from the
        // settings screen.
        dialog.dismiss();
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        parentListener.activity.startActivity(intent);
    }
}
