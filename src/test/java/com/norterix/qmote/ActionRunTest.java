package com.norterix.qmote;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.provider.AlarmClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.norterix.qmote.action.AnswerCallActivity;
import com.norterix.qmote.action.DashboardActivity;
import com.norterix.qmote.action.FakeCallActivity;
import com.norterix.qmote.action.ScreenShotActivity;
import com.norterix.qmote.camera.CameraActivity;
import com.norterix.qmote.manager.QmoteManager;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.ApiError;
import com.norterix.qmote.model.DeviceInfo;
import com.norterix.qmote.model.GeoFence;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.model.Receiver;
import com.norterix.qmote.model.RequestInfo;
import com.norterix.qmote.model.StringPair;
import com.norterix.qmote.model.ThermostatMode;
import com.norterix.qmote.model.TypedEvent;
import com.norterix.qmote.model.ValuePair;
import com.norterix.qmote.model.WemoInfo;
import com.norterix.qmote.stub.BleButton;
import com.norterix.qmote.stub.Hosts;
import com.norterix.qmote.util.Logger;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** F0-F25: what a click of the stand-in button runs, for every function as the editor stores it. */
public class ActionRunTest extends AppTest {
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    BleButton button;

    @Before
    public void granted() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // the start-up permission request, answered as a user who accepts
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ANSWER_PHONE_CALLS);
    }

    /** An action as ActionSetActivity.saveAction builds it. */
    static Action action(int click, int function, int level, Object extra) {
        return new Action(ADDRESS, click, function, true, level, extra);
    }

    /**
     * The stored device (feedback: a result notice for every action) and its actions, stored through
     * the app's ActionManager; then the app's start: the list read back from the database and the
     * service started as MainActivity starts it, the button in range.
     */
    void start(Action... actions) {
        button = new BleButton(ADDRESS, Logger.defaultName(ADDRESS));
        assertTrue(app.qmoteManager.addQmote(new QmoteDevice(ADDRESS, "Desk", "", 0, "", 50, "", "", 1, "")));
        for (Action a : actions) assertNotEquals(-1, device().getManager().add(a));
        app.qmoteManager = new QmoteManager(app);
        Robolectric.buildService(QService.class).create().startCommand(0, 0);
        waitFor(() -> button.buttonNotifying && device() != null && device().getStatus() == 1);
    }

    QmoteDevice device() {
        return app.qmoteManager.findQmote(ADDRESS);
    }

    void press(int click) {
        assertTrue(button.press(click));
        waitFor(() -> true);
    }

    /** The result notice of a function: its title ("[O]"/"[X]" + label) and text, or null. */
    String result(int function) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(function);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    String ok(int function) {
        return "[O]" + app.getString(Action.ACTION_LABELS.get(function)) + " Desk";
    }

    String failed(int function, int message) {
        return "[X]" + app.getString(Action.ACTION_LABELS.get(function)) + " Desk: " + app.getString(message);
    }

    Intent started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", i);
        return i;
    }

    <T> T service(String name) {
        return (T) app.getSystemService(name);
    }

    @Test
    public void f0_1_3_15_22_screensOpen() {
        start(action(1, 1, 0, 0), action(1, 3, 0, 0), action(1, 15, 0, 0), action(1, 22, 0, "Mum"), action(1, 0, 0, 0));
        press(1);
        Intent camera = started();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(ADDRESS, camera.getStringExtra("address"));
        assertEquals(1, camera.getByteExtra("click", (byte) 0));
        assertEquals(DashboardActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(ScreenShotActivity.class.getName(), started().getComponent().getClassName());
        Intent fake = started();
        assertEquals(FakeCallActivity.class.getName(), fake.getComponent().getClassName());
        assertEquals("Mum", fake.getStringExtra("extra"));
        assertEquals(AlarmClock.ACTION_SNOOZE_ALARM, started().getAction());
        assertEquals(ok(0), result(0));
    }

    @Test
    public void f2_9_10_12_ringerTorchRecordingAndVolume() {
        CameraManager cameras = service(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", back);
        start(action(1, 9, 0, 0), action(1, 10, 0, 0), action(2, 2, 0, 0), action(3, 12, 120, 0), action(4, 12, 124, 0));
        NotificationManager notices = service(Context.NOTIFICATION_SERVICE);
        press(1);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertNotNull(shadowOf(notices).getNotification(1001));
        press(1);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertNull(shadowOf(notices).getNotification(1001));
        assertNotNull(shadowOf(notices).getNotification(10));

        AudioManager audio = service(Context.AUDIO_SERVICE);
        TelephonyManager phone = service(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        press(2);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);

        press(3);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        press(4);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
    }
}
