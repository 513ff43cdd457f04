// The app's start command (README): runs the manifest's LAUNCHER activity in Robolectric with the
// manifest's QApplication against the stand-ins, follows the screen it routes to, writes a picture
// of that screen to target/screen.png and prints the texts on it.
package com.norterix.qmote.stub;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @BeforeClass
    public static void hosts() {
        Hosts.start();
    }

    @Test
    public void start() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = open(launch);
        // The user accepts whatever the start asks for.
        Intent request = shadowOf(activity).getNextStartedActivity();
        if (request != null && request.getAction() != null && request.getAction().endsWith("REQUEST_PERMISSIONS")) {
            String[] permissions = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            int[] granted = new int[permissions.length];
            // Every permission comes back granted (a zero array, PERMISSION_GRANTED) with request
            // code 1111, whatever code the activity asked with; on a device the system returns the
            // activity's own request code and the user's real answers.
            activity.onRequestPermissionsResult(1111, permissions, granted);
        } else if (request != null) {
            shadowOf(activity).getNextStartedActivity();
        }
        Intent next = request == null || request.getComponent() == null ? shadowOf(activity).getNextStartedActivity() : request;
        while (next != null && next.getComponent() != null) {
            activity = open(next);
            ShadowLooper.idleMainLooper();
            next = shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        File out = new File("target/screen.png");
        out.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " -> " + out.getAbsolutePath());
        printTexts(root);
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
