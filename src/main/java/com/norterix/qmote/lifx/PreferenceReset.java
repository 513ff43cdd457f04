/*
 * Clears every entry in the LifxMessenger.PREFS preferences file; apply writes the empty file in
 * the background.
 */
package com.norterix.qmote.lifx;

import android.content.Context;

/**
 * Forgets what the LIFX LAN client keeps: the bulbs found on the network.
 */
public class PreferenceReset {
    public static void clearPreferences(Context context) {
        context.getSharedPreferences(LifxMessenger.PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
