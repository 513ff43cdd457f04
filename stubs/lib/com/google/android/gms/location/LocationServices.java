// Stand-in for Google Play services' LocationServices (the library is not served). The location API
// is available when the device has a LocationManager.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API") {
        @Override
        public boolean isAvailable(Context context) {
            return context.getSystemService(Context.LOCATION_SERVICE) != null;
        }
    };

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
