// Stand-in for the Facebook SDK entry point (the SDK is not served). No Facebook service is reached
// from here, so there is nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
