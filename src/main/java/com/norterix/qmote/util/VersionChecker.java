/*
 * Reads the installed version code and compares it with the one stored in the VERSION_SP
 * preferences. It stores the new code on every call.
 */
package com.norterix.qmote.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Tells the first start of the app from the first start of a new version, keeping the last
 * version code seen.
 */
public class VersionChecker {
    public enum Result { FIRST_TIME, FIRST_TIME_VERSION, NORMAL }

    public static Result check(Context context) {
        int current;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be read counts as version 0.
            current = 0;
        }
        SharedPreferences sp = context.getSharedPreferences("VERSION_SP", Context.MODE_PRIVATE);
        // -1 marks a key that was never written, which means the first start.
        int last = sp.getInt("version_code", -1);
        // Written before the comparison, so only the first call in a new version reports it; later
        // calls return NORMAL.
        sp.edit().putInt("version_code", current).apply();
        if (last == -1) {
            return Result.FIRST_TIME;
        }
        // Example: a last of 5 and a current of 6 give FIRST_TIME_VERSION. A last of 6 and a
        // current of 5, a downgrade, give NORMAL.
        return last < current ? Result.FIRST_TIME_VERSION : Result.NORMAL;
    }
}
