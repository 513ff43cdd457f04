/*
 * Robolectric tests of the trial flow. takeTrial logs in, opens the purchase screen from the main
 * screen, accepts the trial dialog and hands the returned intent back to the main screen; it then
 * checks that a device in mode 2 exists, with the expiry stored as its cloud id. Each test starts
 * from that device and checks one of three things: the expiry alarm, the status and an unpaid
 * purchase, or what happens when the alarm fires. takeTrial stores the controller in main, and
 * close tears it down after every test.
 */
package com.norterix.qmote;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.qmote.activity.CloudActivity;
import com.norterix.qmote.activity.MainActivity;
import com.norterix.qmote.billing.CalendarReceiver;
import com.norterix.qmote.billing.PurchaseActivity;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.stub.CloudServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1-J2: the virtual device's purchase screen, its trial, an unpaid purchase, and the trial's end. */
public class PurchaseTest extends AppTest {
    /**
     * Captured once so close can undo the 3000 ms trial set by the expiry test; otherwise the
     * short trial would carry into later tests.
     */
    private static final long TRIAL = CloudServer.trialMillis;
    private ActivityController<MainActivity> main;

    @After
    public void close() {
        CloudServer.trialMillis = TRIAL;
        // main stays null when a test fails before takeTrial builds the main screen, and JUnit
        // gives each test a fresh instance.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** The screen of this class that an activity starts, once the cloud's answer has come. */
    private static Intent nextScreen(android.app.Activity from, Class<?> screen) {
        // A one-element array, because the lambda may only capture effectively final locals yet
        // must hand the found intent back.
        Intent[] next = {null};
        // getNextStartedActivity removes each intent it returns, so intents for other screens are
        // discarded while polling. Implicit intents have no component, hence the null check before
        // comparing class names.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    /** Logged in on the main screen, the user takes the trial from the purchase screen; returns the device. */
    private QmoteDevice takeTrial() {
        logIn();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The purchase screen starts only after the cloud answers, which is why nextScreen polls
        // rather than reading the intent at once.
        main.get().findViewById(R.id.fab_vq).performClick();
        Intent offer = nextScreen(main.get(), PurchaseActivity.class);
        assertEquals("not_purchased", offer.getStringExtra("purchase_status"));

        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, offer).setup().get();
        View trial = screen.findViewById(R.id.btn_txt);
        assertEquals(View.VISIBLE, trial.getVisibility());
        trial.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Intent back = nextScreen(screen, MainActivity.class);
        // Delivers the result to the running main screen, as a relaunch of an existing activity
        // would, instead of building a second one.
        main.newIntent(back);

        String address = back.getStringExtra("bd_address");
        QmoteDevice device = app.qmoteManager.findQmote(address);
        assertEquals(2, device.getMode());
        // The expires_at value becomes the device's cloud id, and later checks parse it with
        // Instant.parse.
        assertEquals(back.getStringExtra("expired_at"), device.getCloudId());
        return device;
    }

    @Test
    public void trialAddsTheVirtualDeviceWithItsExpiry() {
        QmoteDevice device = takeTrial();
        ListView list = main.get().findViewById(R.id.main_qmote_list);
        assertEquals(1, list.getAdapter().getCount());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Compared in whole seconds because triggerAtTime is in epoch milliseconds: a trigger at
        // 5999 ms gives 5999 / 1000 = 5, which matches an instant whose epoch second is 5.
        assertEquals(Instant.parse(device.getCloudId()).getEpochSecond(), alarm.triggerAtTime / 1000);
        Intent expire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(CalendarReceiver.class.getName(), expire.getComponent().getClassName());
        assertEquals(device.getAddress(), expire.getStringExtra("bd_address"));
    }

    @Test
    public void trialStatusShownAndBuyingEndsUnpaid() {
        QmoteDevice device = takeTrial();

        // The account screen asks the server for the status and opens the purchase screen with it.
        CloudActivity account = Robolectric.buildActivity(CloudActivity.class).setup().get();
        account.findViewById(R.id.btn_vq_status).performClick();
        Intent status = nextScreen(account, PurchaseActivity.class);
        assertEquals("trial", status.getStringExtra("purchase_status"));
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, status).setup().get();
        // Runs the main-looper tasks posted during setup so txt_time is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen shows the expiry's local calendar date, so the expected text converts in the
        // same system zone; a UTC date could differ near midnight.
        String date = LocalDate.ofInstant(Instant.parse(device.getCloudId()), ZoneId.systemDefault()).toString();
        assertEquals(app.getString(R.string.trial_expired_at) + date, ((TextView) screen.findViewById(R.id.txt_time)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_txt).getVisibility());

        // Billing answers unpaid: the purchase ends as failed, nothing is registered and the trial stays.
        screen.findViewById(R.id.btn_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The failed purchase is seen only through this log line; the state checks that follow
        // show that nothing else changed.
        assertTrue(ShadowLog.getLogsForTag("PurchaseActivity").stream().anyMatch(l -> l.msg.startsWith("Error purchasing")));
        assertEquals(app.getString(R.string.trial_expired_at) + date, ((TextView) screen.findViewById(R.id.txt_time)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_buy).getVisibility());
        // The trial device is the only one registered.
        assertEquals(1, app.qmoteManager.count());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void expiredTrialRemovesTheDeviceAndNotifies() {
        // A three-second trial keeps the wall-clock wait on the alarm short.
        CloudServer.trialMillis = 3000;
        QmoteDevice device = takeTrial();
        String address = device.getAddress();
        // The device is known to the server once its token is complete.
        waitFor(() -> !device.getToken().isEmpty());
        // serverDevices returns the reply joined into one string, so this is a substring match on
        // the address.
        assertTrue(serverDevices().contains(address));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Shadow alarms never fire by themselves. The test waits until the real clock passes the
        // trigger so the trial has truly ended, then fires the alarm by hand.
        waitFor(() -> System.currentTimeMillis() >= alarm.triggerAtTime);
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(app.qmoteManager.findQmote(address));
        // The default is true, so the check passes only when the flag was explicitly written as
        // false.
        assertFalse(app.getSharedPreferences("QCLOUD_SP", Context.MODE_PRIVATE).getBoolean("has_virtual_qmote", true));
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1004);
        assertEquals(app.getString(R.string.notify_trial_remove), shadowOf(notice).getContentText());
        // Removal from the server happens asynchronously, so it is polled instead of asserted
        // directly.
        waitFor(() -> !serverDevices().contains(address));
    }

    private String serverDevices() {
        String[] list = {null};
        // Code and message are concatenated, and the array slot stays null until the callback
        // runs, which is what the wait below relies on.
        app.cloudService.getDeviceList((code, message, refresh) -> list[0] = code + message);
        waitFor(() -> list[0] != null);
        return list[0];
    }
}
