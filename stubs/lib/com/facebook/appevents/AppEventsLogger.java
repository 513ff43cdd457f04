// Stand-in for the Facebook SDK's app-event logger (the SDK is not served): no analytics are sent.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
