package com.norterix.qmote.activity;

import com.google.android.gms.maps.model.LatLng;
import com.norterix.qmote.R;
import com.norterix.qmote.cloud.HttpUtil;
import com.norterix.qmote.util.Logger;

class ActionSetMapClickListener implements com.google.android.gms.maps.c_2.a_2 {
    final ActionSetActivity activity;

    ActionSetMapClickListener(ActionSetActivity activityL) {
        this.activity = activityL;
    }

    @Override
    public void a(LatLng latLng) {
        if (!HttpUtil.isNetworkConnected(this.activity)) {
            Logger.logDebug("ActionSetActivity", "internet error");
            this.activity.showToast(this.activity.getResources().getString(R.string.caution_c_internet_error));
        } else {
            this.activity.placeMarker(latLng.caj, latLng.cak, new ActionSetAddressCallback(this));
        }
    }
}
