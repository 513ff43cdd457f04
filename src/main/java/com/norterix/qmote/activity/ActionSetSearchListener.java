/*
 * Called when a typed destination search finishes. A null location shows a failure toast and
 * clears the destination field. Otherwise it marks the found location and moves the camera there
 * at zoom 15.
 */
package com.norterix.qmote.activity;

import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;
import com.norterix.qmote.util.MapHelper;

class ActionSetSearchListener implements MapHelper.LocationCallback {
    final ActionSetActivity activity;

    ActionSetSearchListener(ActionSetActivity host) {
        this.activity = host;
    }

    @Override
    public void onSearchFinished(String address, LatLng location) {
        Logger.logInfo("ActionSetActivity", "onFinished");

        if (location == null) {
            Toast.makeText(this.activity, R.string.toast_search_failed, Toast.LENGTH_LONG).show();
            this.activity.destinationInput.setText("");
        } else {
            // No address callback is passed, so nothing on this path rewrites the destination text
            // the user typed.
            this.activity.placeMarker(location.latitude, location.longitude, null);
            this.activity.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(location, 15.0F));
        }
    }
}
