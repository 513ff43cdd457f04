package com.norterix.qmote;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.qmote.activity.LaunchActivity;
import com.norterix.qmote.activity.MainActivity;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.stub.BleButton;
import com.norterix.qmote.util.Logger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Area C: intro, main screen, scan and add, edit, drawer, about. */
public class ScreensTest extends AppTest {
    static final String ADDRESS = "C0:FF:EE:00:00:01";

    /** The screen the launcher routes to, after the user grants its permissions. */
    private Intent launch() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] permissions = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(app).grantPermissions(permissions);
        activity.onRequestPermissionsResult(1111, permissions, new int[permissions.length]);
        return shadowOf(activity).getNextStartedActivity();
    }

    private MainActivity main() {
        Intent intent = launch();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return main;
    }

    @Test
    public void mainListsDevices() {
        BleButton button = new BleButton(ADDRESS, Logger.defaultName(ADDRESS));
        logIn();
        app.qmoteManager.addQmote(new QmoteDevice(ADDRESS, "Mine", "", 0, "", 50, "", "", 4, ""));
        MainActivity main = main();
        ListView list = main.findViewById(R.id.main_qmote_list);
        shadowOf(list).populateItems();
        System.out.println("count " + list.getCount() + " children " + list.getChildCount());
        View row = list.getChildAt(0);
        System.out.println(((TextView) row.findViewById(R.id.txt_qmote_name)).getText());
        System.out.println(((TextView) row.findViewById(R.id.txt_note)).getText());
        Intent svc = shadowOf(app).getNextStartedService();
        System.out.println("svc " + svc);
    }
}
