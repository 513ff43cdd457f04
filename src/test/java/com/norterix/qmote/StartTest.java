/*
 * Robolectric tests of where the launcher goes first: launch() builds LaunchActivity, grants every
 * permission named in the first intent it starts, reports that grant back, and returns the next
 * intent it starts, whose target each test checks.
 */
package com.norterix.qmote;

import android.content.Intent;

import com.norterix.qmote.activity.IntroActivity;
import com.norterix.qmote.activity.LaunchActivity;
import com.norterix.qmote.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A1: the launcher asks for its permissions, then routes by the stored session. */
public class StartTest extends AppTest {
    private Intent launch() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] permissions = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(app).grantPermissions(permissions);
        // LaunchActivity must start the permission request first, or request is null and the test
        // fails there; the zero-filled array reads as all granted, since PERMISSION_GRANTED is 0.
        activity.onRequestPermissionsResult(1111, permissions, new int[permissions.length]);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void withoutSessionGoesToIntro() {
        assertEquals(IntroActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void storedSessionGoesToMainAfterRestart() {
        logIn();
        // A new CloudClient reads the session back, as after a restart of the app.
        app.cloudService = new com.norterix.qmote.cloud.CloudClient(app);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
