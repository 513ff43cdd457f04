package com.norterix.qmote.action;

import android.content.DialogInterface;

/**
 * Cancel listener for a DashboardActivity dialog. Cancelling takes no action.
 */
class DashboardCancelListener implements DialogInterface.OnCancelListener
{
    final DashboardActivity activity;

    DashboardCancelListener (DashboardActivity activity_)
    {
        activity = activity_;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // nothing to do when the dialog is cancelled
    }
}
