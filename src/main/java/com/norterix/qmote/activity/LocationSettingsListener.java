/*
 * When the user confirms, opens the system location-source settings screen and then dismisses the
 * dialog; the user returns to the app on their own.
 */
package com.norterix.qmote.activity;

import android.content.Intent;
import android.provider.Settings;

import com.norterix.qmote.fragment.MessageDialog;

class LocationSettingsListener implements MessageDialog.PositiveListener {
    final MainActivity activity;

    LocationSettingsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        dialog.dismiss();
    }
}
