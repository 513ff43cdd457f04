/*
 * On the dialog's positive button, opens the system screen for granting write-settings access,
 * dismisses the dialog and finishes the dashboard, applying a fade transition after finish.
 */
package com.norterix.qmote.action;

import android.content.Intent;
import android.provider.Settings;

import com.norterix.qmote.R;
import com.norterix.qmote.fragment.MessageDialog;

class ManageSettingsClickListener implements MessageDialog.PositiveListener
{
    final DashboardActivity activity;

    ManageSettingsClickListener (DashboardActivity activity_)
    {
        activity = activity_;
    }

    @Override
    public void onClick(MessageDialog dialog)
    {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS));
        dialog.dismiss();
        activity.finish();
        activity.overridePendingTransition(R.transition.activity_fade_in, R.transition.activity_fade_out);
    }
}
