// Stand-in for Google Maps' MapsInitializer (the library is not served). The stand-in map loads
// nothing, so there is nothing to initialize.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * Empty, unlike Google Maps, which initializes the SDK.
     */
    public static void initialize(Context context) {
    }
}
