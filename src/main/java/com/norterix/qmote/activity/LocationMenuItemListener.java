/*
 * Toolbar menu handler on the platform screen that toggles the location option. Turning the option
 * on first checks that coarse location is granted. Once the change is allowed, the new state is
 * mirrored in the menu item's check mark and icon and saved under the "uart_location" preference.
 */
package com.norterix.qmote.activity;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;

class LocationMenuItemListener implements Toolbar.OnMenuItemClickListener {

    final PlatformActivity activity;
    final SharedPreferences preferences;

    LocationMenuItemListener(PlatformActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the location item is handled; any other item returns false, meaning the click was
        // not consumed.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.checked_Location:
                // The new state is the inverse of the item's current check mark. It is written to
                // activity.locationEnabled before the permission check, so on the request path
                // that field already holds true while the item and the preference keep the old
                // value.
                activity.locationEnabled = !activity.locationItem.isChecked();
                if (activity.locationEnabled) {
                    if (ContextCompat.checkSelfPermission(activity.mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                114);
                        Logger.debug("PlatformActivity", "add LOCATION");
                        // leave the item unchanged until the permission is requested
                        break;
                    } else {
                        // When the permission is already granted, enabling shows an informational
                        // message before the state is applied.
                        Logger.showMessage(activity.mContext, 0, R.string.uart_location);
                    }
                }
                activity.locationItem.setChecked(activity.locationEnabled);
                activity.locationItem.setIcon(activity.locationEnabled ? R.drawable.navigationbar_location_on : R.drawable.navigationbar_location_off);
                // apply() writes the preference asynchronously. Turning the option off needs no
                // permission and always reaches this point.
                preferences.edit().putBoolean("uart_location", activity.locationEnabled).apply();
                result = true;
                break;
            default:
                break;

        }

        // True only when the location item was actually toggled; the permission-request path
        // returns false.
        return result;
    }
}
