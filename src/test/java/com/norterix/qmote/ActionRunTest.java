/*
 * Drives the app end to end under Robolectric. Each test stores one device with actions keyed by
 * click and function number, starts QService and presses the button. It then checks the side
 * effects through Robolectric shadows, the result notices, or the local servers in Hosts. start
 * must run before press, and device() re-reads the manager that start replaces. Work the app does
 * on other threads is awaited with waitFor from AppTest; posts to the main thread are run by
 * idling the main looper.
 */
package com.norterix.qmote;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSmsManager;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** F0-F25: what a click of the stand-in button runs, for every function as the editor stores it. */
public class ActionRunTest extends AppTest {
    /**
     * The one device address every test uses; device(), the button and each action are all tied to
     * it.
     */
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    BleButton button;
    /**
     * Kept so a test can send the running service a further start command, as f2 does.
     */
    ServiceController<QService> service;

    @Before
    public void granted() {
        // the permissions the set-up screen asked for, granted by the user
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.SEND_SMS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ANSWER_PHONE_CALLS);
        // Reports the device as able to handle text messaging for the SMS tests.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
    }

    /** An action as ActionSetActivity.saveAction builds it. */
    static Action action(int click, int function, int level, Object extra) {
        // The fourth argument is always true here. level and extra carry the per-function settings
        // that the tests vary, such as a ringer level or the target of a request.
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
        // add returns -1 on failure, so a rejected action fails here rather than showing up later
        // as a missing effect.
        for (Action a : actions) assertNotEquals(-1, device().getManager().add(a));
        app.qmoteManager = new QmoteManager(app);
        // startCommand(0, 1) passes no flags and start id 1; f2 later sends id 2 to the same
        // controller.
        service = Robolectric.buildService(QService.class).create().startCommand(0, 1);
        // The button's notifying and the device's status 1 are set off the test thread, so the
        // first press waits for both.
        waitFor(() -> button.buttonNotifying && device() != null && device().getStatus() == 1);
    }

    QmoteDevice device() {
        // Looked up on every call because start swaps qmoteManager; a cached device would come
        // from the manager before the reload.
        return app.qmoteManager.findQmote(ADDRESS);
    }

    void press(int click) {
        // press returns false when the click cannot be delivered. The looper is then idled so the
        // main-thread work the click posted, such as notices, has run before the test asserts.
        assertTrue(button.press(click));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result notice of a function: its title ("[O]"/"[X]" + label) and text, or null. */
    String result(int function) {
        // Notices are posted with the function number as their id, so result(22) reads the notice
        // of function 22. Example: the title "[O]" plus the label, and the text "Desk", give
        // "[O]<label> Desk", which is what ok(22) builds.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(function);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    String ok(int function) {
        return "[O]" + app.getString(Action.ACTION_LABELS.get(function)) + " Desk";
    }

    /**
     * The failure form, where the text is the device name, a colon and the message. So failed(7,
     * m) reads "[X]<label> Desk: " followed by string m.
     */
    String failed(int function, int message) {
        return "[X]" + app.getString(Action.ACTION_LABELS.get(function)) + " Desk: " + app.getString(message);
    }

    /** The activities started since the last call, oldest first. */
    List<Intent> started() {
        List<Intent> all = new ArrayList<>();
        // getNextStartedActivity returns the most recent intent and removes it, so each one is put
        // at the front to restore the order. The queue is drained, so the next call sees only
        // later starts.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) all.add(0, i);
        return all;
    }

    <T> T service(String name) {
        // An unchecked cast to the type of the caller's variable; asking for the wrong type fails
        // with ClassCastException where the result is assigned.
        return (T) app.getSystemService(name);
    }

    @Test
    public void f0_1_3_15_22_screensOpen() {
        // the snooze has no clock app to go to: the click's other actions still run
        shadowOf(app).checkActivities(true);
        // With activity checks on, starting an intent that no activity resolves throws, while the
        // app's own screens still resolve. All five actions hang on click 1 and run in stored
        // order, so the opened list follows that order without the snooze.
        start(action(1, 0, 0, 0), action(1, 1, 0, 0), action(1, 3, 0, 0), action(1, 15, 0, 0), action(1, 22, 0, "Mum"));
        press(1);
        List<Intent> opened = started();
        assertEquals(4, opened.size());
        assertEquals(CameraActivity.class.getName(), opened.get(0).getComponent().getClassName());
        assertEquals(ADDRESS, opened.get(0).getStringExtra("address"));
        assertEquals(1, opened.get(0).getIntExtra("click", 0));
        assertEquals(DashboardActivity.class.getName(), opened.get(1).getComponent().getClassName());
        assertEquals(ScreenShotActivity.class.getName(), opened.get(2).getComponent().getClassName());
        assertEquals(FakeCallActivity.class.getName(), opened.get(3).getComponent().getClassName());
        assertEquals("Mum", opened.get(3).getStringExtra("extra"));
        assertEquals(ok(22), result(22));
        // with a clock app the alarm is snoozed
        shadowOf(app).checkActivities(false);
        press(1);
        // started() was drained after the first press, so index 0 is the snooze from this second
        // press, the first action stored.
        assertEquals(AlarmClock.ACTION_SNOOZE_ALARM, started().get(0).getAction());
        assertEquals(ok(0), result(0));
    }

    @Test
    public void f2_9_10_12_ringerTorchRecordingAndVolume() {
        CameraManager cameras = service(Context.CAMERA_SERVICE);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A camera with a flash, so the torch action has camera "0" to switch.
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameras).addCamera("0", back);
        // Click 1 holds two toggles and click 2 the ringer silencing. Clicks 3 and 4 use the same
        // function 12 with levels 120 and 124.
        start(action(1, 9, 0, 0), action(1, 10, 0, 0), action(2, 2, 0, 0), action(3, 12, 120, 0), action(4, 12, 124, 0));
        NotificationManager notices = service(Context.NOTIFICATION_SERVICE);
        press(1);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        // After one press the torch is on and notice 1001 is ongoing; the press after the restart
        // must undo both.
        assertTrue((shadowOf(notices).getNotification(1001).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // the main screen opened again starts the service again
        service.startCommand(0, 2);
        // This press after the restart turns both toggles off, which shows the restart kept their
        // state. Notice 10 is the result of function 10.
        press(1);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertNull(shadowOf(notices).getNotification(1001));
        assertNotNull(shadowOf(notices).getNotification(10));

        AudioManager audio = service(Context.AUDIO_SERVICE);
        TelephonyManager phone = service(Context.TELEPHONY_SERVICE);
        // The phone must read as ringing when click 2 runs, or there is no ring to silence.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        press(2);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The ringer is restored on a worker thread that polls the call state every 500 ms, so the
        // test awaits it rather than asserting at once.
        waitFor(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);

        press(3);
        // Level 120 ends in vibrate mode; level 124 below ends with the system stream at its
        // maximum.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        press(4);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        assertEquals(ok(12), result(12));
    }

    @Test
    public void f11_21_callsAnswersAndSwitchesTheSpeaker() {
        // Function 11 dials the number in its extra, and function 21 on click 2 answers a ringing
        // call.
        start(action(1, 11, 0, new ApiError(0, "0912345678", "Mum", "")), action(2, 21, 0, 0));
        press(1);
        Intent call = started().get(0);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0912345678", call.getDataString());
        TelephonyManager phone = service(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        press(2);
        Intent answer = started().get(0);
        assertEquals(AnswerCallActivity.class.getName(), answer.getComponent().getClassName());
        // The answering screen is finishing as soon as it has been set up.
        assertTrue(Robolectric.buildActivity(AnswerCallActivity.class, answer).setup().get().isFinishing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The same function 11, pressed during a call that is off hook, turns the speakerphone on
        // instead of dialling.
        press(1);
        assertTrue(((AudioManager) service(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertEquals(ok(11), result(11));
    }

    @Test
    public void f6_7_messagesAndLocationBySmsAndMail() {
        LocationManager locations = service(Context.LOCATION_SERVICE);
        // Location is on and GPS is enabled, so the location actions have a provider to ask for a
        // fix.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start(action(1, 7, 0, new ApiError(0, "0912345678,0987654321", "Mum", "Hello")),
                action(2, 7, 1, new ApiError(1, "mum@example.com", "Mum", "Hello by mail")),
                action(3, 6, 0, new ApiError(0, "0912345678", "Mum", "Here")),
                action(3, 6, 1, new ApiError(1, "mum@example.com", "Mum", "Where I am")));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        press(1);
        // The last message went to the second of the comma-separated numbers, which shows the list
        // is split and walked in order.
        assertEquals("0987654321", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(Collections.singletonList("Hello"), sms.getLastSentMultipartTextMessageParams().getParts());
        // e-mail goes through the account: none while logged out
        press(2);
        assertEquals(failed(7, R.string.caution_c_login_your_account), result(7));
        // Both presses of click 2 use the same action; only the log-in between them differs.
        logIn();
        press(2);
        // Mail goes out through the cloud host on another thread, so the count is awaited.
        waitFor(() -> mails("Hello by mail") == 1);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.03);
        here.setLongitude(121.56);
        press(3);
        // Before any fix, the notice for function 6 reports that it is still locating, shown in
        // the failure form.
        assertEquals(failed(6, R.string.notification_c_locating), result(6));
        // Cleared so the check below sees only the message that the fix causes.
        sms.clearLastSentMultipartTextMessageParams();
        shadowOf(locations).simulateLocation(here);
        // The fix arrives through the main looper, which must be idled before the waiting actions
        // see it.
        shadowOf(Looper.getMainLooper()).idle();
        // The text is the message, then a map link built from latitude and longitude joined by an
        // underscore, then a part in brackets.
        assertEquals("Here http://locator.example/map/25.03_121.56 (Unknown)",
                String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
        // the second location action on the same click sends its own message from its own client
        waitFor(() -> mails("Where I am http://locator.example/map/25.03_121.56") == 1);
        assertEquals(ok(6), result(6));
        // one fix, one message each
        sms.clearLastSentMultipartTextMessageParams();
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // A second fix after both messages went out sends nothing more: no new SMS and still one
        // mail.
        assertNull(sms.getLastSentMultipartTextMessageParams());
        assertEquals(1, mails("Where I am"));
    }

    static long mails(String text) {
        // Counts mails to the one recipient whose body contains text; it is a substring match, so
        // a longer body still counts.
        return Hosts.cloud.mails().stream().filter(m -> m.to.equals("mum@example.com") && m.body.contains(text)).count();
    }

    static PackageInfo installed(String name) {
        // The smallest PackageInfo used here: a package name set on both the info and its
        // ApplicationInfo.
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        return p;
    }

    @Test
    public void f4_5_8_17_20_otherAppsAreOpened() {
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).installPackage(installed("com.google.android.apps.maps"));
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.player";
        player.activityInfo.name = "com.example.player.Main";
        // Lets a launch by package name resolve to this main activity.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.player"), player);
        // Click 1 carries six actions: the two broadcasts and four activity starts are checked
        // below. The two place actions differ in level and last field and give the two navigation
        // URIs. In those URIs the place's third constructor argument comes first and its second
        // comes next.
        start(action(1, 4, 0, new StringPair("com.android.chrome", "https://example.com/page")),
                action(1, 4, 0, new StringPair("com.example.player", null)),
                action(1, 5, 51, new Receiver("Player", "com.example.player", "com.example.player.Keys")),
                action(1, 8, 2, new GeoFence("Station", 121.56, 25.03, 0)),
                action(1, 8, 0, new GeoFence("Station", 121.56, 25.03, 1)),
                action(1, 20, 0, new ValuePair("com.example.SIGNAL", "note", "a,b")),
                action(2, 17, 0, new GeoFence("Station", 121.56, 25.03, 0)),
                action(3, 4, 0, new StringPair("com.android.chrome", "https://example.com/later")));
        press(1);
        List<Intent> opened = started();
        assertEquals(4, opened.size());
        assertEquals("https://example.com/page", opened.get(0).getDataString());
        assertEquals("com.android.chrome", opened.get(0).getPackage());
        assertEquals("com.example.player.Main", opened.get(1).getComponent().getClassName());
        assertEquals("google.navigation:q=25.03,121.56&mode=w", opened.get(2).getDataString());
        assertEquals("com.google.android.apps.maps", opened.get(2).getComponent().getPackageName());
        assertEquals("waze://?ll=25.03,121.56&navigate=yes", opened.get(3).getDataString());
        List<Intent> keys = new ArrayList<>();
        for (Intent b : shadowOf(app).getBroadcastIntents()) if (Intent.ACTION_MEDIA_BUTTON.equals(b.getAction())) keys.add(b);
        // Down, then up, both sent to the receiver class named in the action's extra.
        assertEquals(2, keys.size());
        assertEquals("com.example.player.Keys", keys.get(0).getComponent().getClassName());
        KeyEvent down = keys.get(0).getParcelableExtra(Intent.EXTRA_KEY_EVENT), up = keys.get(1).getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, down.getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, down.getAction());
        assertEquals(KeyEvent.ACTION_UP, up.getAction());
        Intent signal = shadowOf(app).getBroadcastIntents().stream().filter(b -> "com.example.SIGNAL".equals(b.getAction())).findFirst().get();
        // The extra's value goes through as one string, comma included.
        assertEquals("a,b", signal.getStringExtra("note"));
        // Uber: its sign-up page while the app is missing, else the app with the drop-off
        press(2);
        assertEquals("https://m.uber.com/sign-up?client_id=Qmote", started().get(0).getDataString());
        assertEquals(ok(17), result(17));
        // Installing the ride app's package changes the next press from the sign-up page to the
        // app's own link.
        shadowOf(pm).installPackage(installed("com.ubercab"));
        press(2);
        opened = started();
        assertEquals(1, opened.size());
        assertTrue(opened.get(0).getDataString(), opened.get(0).getDataString().startsWith("uber://?client_id=Qmote&action=setPickup&pickup=my_location&dropoff%5Blatitude%5D=25.03"));
        // behind a secure lock screen the page opens once the user unlocks
        KeyguardManager lock = service(Context.KEYGUARD_SERVICE);
        // The keyguard is both secure and locked, so the launch waits rather than starting at
        // once.
        shadowOf(lock).setIsKeyguardSecure(true);
        shadowOf(lock).setKeyguardLocked(true);
        press(3);
        assertTrue(started().isEmpty());
        shadowOf(lock).setKeyguardLocked(false);
        // The waiting task polls every 500 ms, so the launch after the unlock is awaited.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("https://example.com/later", started().get(0).getDataString());
    }

    @Test
    public void f13_httpRequestsReachTheServerWithTheirParameters() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        // Bound to loopback on port 0, so the system picks a free port. Each request is recorded
        // as its method, URI and body.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 200 with length -1 sends no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort();
            // method codes as the set-up screen stores them: 1 GET, 2 POST, 3 DELETE, 4 PUT; "1" = JSON body
            start(action(1, 13, 0, new RequestInfo(1, url + "/get", "a=1,b=x y,c=,", "0")),
                    action(1, 13, 0, new RequestInfo(2, url + "/post", "k=v,e,", "1")),
                    action(1, 13, 0, new RequestInfo(3, url + "/delete", "", "0")),
                    action(1, 13, 0, new RequestInfo(4, url + "/put", "n=2,", "1")));
            press(1);
            // The four requests run on their own threads in no set order, so the test waits for
            // all of them and sorts before comparing.
            waitFor(() -> seen.size() == 4);
        } finally {
            // Stopped even if the wait fails, so the port is released.
            http.stop(0);
        }
        Collections.sort(seen);
        // Traced: GET puts the pairs in the query, with the space form-encoded as '+'. POST and
        // PUT with flag "1" send a JSON object whose values stay strings, so n=2 becomes "2".
        // DELETE sends no body.
        assertEquals(Arrays.asList("DELETE /delete ", "GET /get?a=1&b=x+y&c= ", "POST /post {\"k\":\"v\",\"e\":\"\"}", "PUT /put {\"n\":\"2\"}"), seen);
        assertEquals(ok(13), result(13));
    }

    @Test
    public void f14_18_cloudTriggersRemoteButtonAndWemo() {
        int[] saved = {-1};
        logIn();
        // Stores the plug on the account first; a first callback argument of 0 marks success.
        app.cloudService.saveWemo("{\"wemos\":[{\"mac_address\":\"94103E000001\"}]}", (c, r, x) -> saved[0] = c);
        waitFor(() -> saved[0] == 0);
        // The stored status "3" is where the toggle traced below starts.
        Action wemo = action(2, 18, 0, new WemoInfo("{\"wemos\":[{\"mac_address\":\"94103E000001\",\"status\":\"3\",\"name\":\"Lamp\",\"wemo_type\":\"Socket\",\"authorization_data\":\"k\"}]}"));
        start(action(1, 14, 0, new DeviceInfo(ADDRESS, "Desk", 3, null, "Ring", null)), wemo,
                action(3, 14, 0, new DeviceInfo("C0:FF:EE:00:00:99", "Gone", 1, null, "Ring", null)));
        // The wait makes sure the device holds a token from the cloud before any trigger is sent.
        waitFor(() -> !device().getToken().isEmpty());
        // Counted before pressing, since earlier entries in the cloud host's log would shift the
        // indexes.
        int before = Hosts.cloud.triggers().size();
        press(1);
        waitFor(() -> Hosts.cloud.triggers().size() == before + 3);
        List<String> log = Hosts.cloud.triggers().subList(before, before + 3);
        // The escaped quotes show that the click pattern sits inside a JSON string nested in the
        // trigger record.
        assertTrue(log.toString(), log.stream().anyMatch(t -> t.contains("\"app_type\":\"qmote\"") && t.contains("\"click_pattern\\\":\\\"3\\\"")));
        // Another of the same three records carries the press pattern 3 as a plain number and
        // marks the trigger as remote.
        assertTrue(log.toString(), log.stream().anyMatch(t -> t.contains("\"press_pattern\":3") && t.contains("\"action_from\":\"remote\"")));
        // toggle: on, then off
        press(2);
        // the stored toggle now reads "off next" (status 2)
        waitFor(() -> ((WemoInfo) device().getManager().getActionsForId(2).get(0).getExtra()).getJson().contains("\"status\":\"2\""));
        press(2);
        // The two presses add four records, two of them for the plug.
        waitFor(() -> Hosts.cloud.triggers().size() == before + 7);
        List<String> wemos = new ArrayList<>();
        for (String t : Hosts.cloud.triggers().subList(before + 3, before + 7)) if (t.contains("\"app_type\":\"wemo\"")) wemos.add(t);
        assertEquals(2, wemos.size());
        // The first toggle, from the stored "3", sends status "1" and leaves out the plug's name;
        // the second sends "0".
        assertTrue(wemos.get(0), wemos.get(0).contains("\\\"status\\\":\\\"1\\\"") && !wemos.get(0).contains("Lamp"));
        assertTrue(wemos.get(1), wemos.get(1).contains("\\\"status\\\":\\\"0\\\""));
        // a trigger the cloud refuses shows its reason
        press(3);
        waitFor(() -> result(14).startsWith("[X]"));
        // The text after the colon is the cloud's own reason.
        assertEquals("[X]" + app.getString(R.string.function_remote_qmote) + " Desk: Target device not found", result(14));
    }

    /** Links the account's token to a bridge channel, as the user does on the page the app opens. */
    void link(String channel) throws Exception {
        // The account's token, as log-in stored it.
        String token = app.getSharedPreferences("QCLOUD_SP", 0).getString("oauth_token", "");
        HttpURLConnection c = (HttpURLConnection) new URL(Hosts.bridge.url() + "/oauthUrl").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write(("{\"xim_channel\":\"" + channel + "\",\"quantum_token\":\"" + token + "\",\"redirect_url\":\"qmote://\"}").getBytes(StandardCharsets.UTF_8));
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Pulls the reply's authorization_url out with a regex and undoes its JSON-escaped
        // slashes.
        String page = reply.replaceAll(".*\"authorization_url\":\"([^\"]+)\".*", "$1").replace("\\/", "/");
        // Switches the page for its allow form, which gives the user's consent.
        c = (HttpURLConnection) new URL(page.replace("/oauth?", "/oauth/allow?")).openConnection();
        c.setInstanceFollowRedirects(false);
        // Redirects are not followed, so the 302 that ends the linking is seen directly.
        assertEquals(302, c.getResponseCode());
    }

    @Test
    public void f16_19_23_25_lightsThermostatAndGoPro() throws Exception {
        logIn();
        link("lifx");
        link("hue");
        link("nest");
        // The light starts off, so the first press visibly turns it on.
        Hosts.lifx.setOn("d073d5000001", false);
        // Counts read before pressing; the later checks compare against them.
        int photos = Hosts.gopro.photoCount(), videos = Hosts.gopro.videoCount();
        // Click 1 drives both kinds of light, a group colour, a heating setpoint and a photo.
        // Clicks 2 and 3 start and stop a video, and click 4 targets a light that does not answer
        // on the LAN.
        start(action(1, 16, 0, new TypedEvent(1, "light: Desk", "lx_d073d5000001", null)),
                action(1, 16, 0, new TypedEvent(1, "group: Living room", "lg_living", 0xFF00FF00)),
                action(1, 23, 0, new TypedEvent(1, "group: Downstairs", "hg_downstairs", null)),
                action(1, 25, 0, new ThermostatMode("heat", "Hallway", "nt_hallway", 1, "21")),
                action(1, 19, 190, 0), action(2, 19, 191, 0), action(3, 19, 192, 0),
                action(4, 16, 0, new TypedEvent(3, "light: Porch", "lx_d073d5000003", null)));
        press(1);
        waitFor(() -> Hosts.lifx.isOn("d073d5000001") && Hosts.gopro.photoCount() == photos + 1);
        waitFor(() -> ok(25).equals(result(25)) && ok(23).equals(result(23)));
        assertTrue(Hosts.bridge.isOn("lg_living"));
        // The group colour 0xFF00FF00 reaches its member light as "#00FF00", with the top byte
        // dropped.
        assertEquals("#00FF00", Hosts.bridge.rgb("lx_d073d5000002"));
        assertTrue(Hosts.bridge.isOn("hg_downstairs"));
        assertEquals("heat", Hosts.bridge.state("nt_hallway").get("mode"));
        // The setpoint, stored as the string "21", arrives as the number 21.0.
        assertEquals(21.0, Hosts.bridge.state("nt_hallway").get("target_temperature_c"));
        press(2);
        waitFor(Hosts.gopro::isRecording);
        press(3);
        waitFor(() -> Hosts.gopro.videoCount() == videos + 1);
        // a light that does not answer on the LAN is asked for through the bridge
        press(4);
        // The notice first shows the waiting text, so the test waits until a final result replaces
        // it.
        waitFor(() -> !result(16).endsWith(app.getString(R.string.notification_c_waiting)));
        assertEquals("[X]" + app.getString(R.string.function_lifx) + " Desk: Device not found", result(16));
    }
}
