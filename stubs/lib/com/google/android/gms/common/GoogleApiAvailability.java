// Stand-in for Google Play services' GoogleApiAvailability (the library is not served). The stand-in
// services are compiled into the app, so they are always present.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Nothing can be installed or updated by the user here, so no error is resolvable. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }
}
