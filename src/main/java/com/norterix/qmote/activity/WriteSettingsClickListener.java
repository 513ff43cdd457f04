/*
 * Positive-button handler that opens the system screen for granting apps permission to modify
 * system settings, then closes the dialog.
 */
package com.norterix.qmote.activity;

import android.content.Intent;
import android.provider.Settings;

import com.norterix.qmote.fragment.MessageDialog;

class WriteSettingsClickListener implements MessageDialog.PositiveListener {
    final SelectFunctionActivity activity;

    WriteSettingsClickListener(final SelectFunctionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS));
        dialog.dismiss();
    }
}
