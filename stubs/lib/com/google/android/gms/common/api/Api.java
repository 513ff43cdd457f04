// Stand-in for Google Play services' Api (the library is not served): a named service a client can add.
package com.google.android.gms.common.api;

import android.content.Context;

public class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    /** Whether this device can serve the API; GoogleApiClient.connect fails when it cannot. */
    public boolean isAvailable(Context context) {
        return true;
    }
}
