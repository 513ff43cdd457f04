/*
 * Called when an address lookup started by a map tap finishes. An empty or null address shows a
 * long "search failed" toast; otherwise the address is written into the activity's destination
 * field, which is reached through the owning map click listener.
 */
package com.norterix.qmote.activity;

import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.norterix.qmote.R;
import com.norterix.qmote.util.MapHelper;

class ActionSetAddressCallback implements MapHelper.LocationCallback {
    final ActionSetMapClickListener parent;

    ActionSetAddressCallback(ActionSetMapClickListener owner) {
        this.parent = owner;
    }

    @Override
    public void onSearchFinished(String address, LatLng location) {
        if (TextUtils.isEmpty(address)) {
            Toast.makeText(this.parent.activity, R.string.toast_search_failed, Toast.LENGTH_LONG).show();
        } else {
            this.parent.activity.destinationInput.setText(address);
        }
    }
}
