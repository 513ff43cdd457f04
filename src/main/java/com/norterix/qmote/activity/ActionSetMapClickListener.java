/*
 * Turns a map tap into a marker plus an address lookup. With no network it shows an internet error
 * toast instead. Otherwise it places a marker at the tapped coordinates and passes an
 * ActionSetAddressCallback, which later fills the destination field with the address found.
 */
package com.norterix.qmote.activity;

import com.google.android.gms.maps.model.LatLng;
import com.norterix.qmote.R;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.util.Logger;

class ActionSetMapClickListener implements com.google.android.gms.maps.GoogleMap.OnMapClickListener {
    final ActionSetActivity activity;

    ActionSetMapClickListener(ActionSetActivity host) {
        this.activity = host;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (!HttpHelper.isNetworkConnected(this.activity)) {
            Logger.logDebug("ActionSetActivity", "internet error");
            this.activity.showToast(this.activity.getResources().getString(R.string.caution_c_internet_error));
        } else {
            this.activity.placeMarker(latLng.latitude, latLng.longitude, new ActionSetAddressCallback(this));
        }
    }
}
