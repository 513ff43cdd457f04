/*
 * Robolectric tests run QService against simulated Bluetooth buttons and cover the device store,
 * connecting and setup, clicks and their actions, find phone and Bluetooth state events. Each test
 * stores a device with stored(), then start() swaps in a fresh QmoteManager so the service reads
 * the device back the way it does at app start, and connected() waits for the link. Cleanup steps
 * for services and screens are collected in the ends list and run after each test. Every
 * MediaPlayer the app creates is recorded in players, and the shadow media provider makes every
 * sound source playable.
 */
package com.norterix.qmote;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.TextView;

import com.norterix.qmote.activity.EditActivity;
import com.norterix.qmote.activity.MainActivity;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.manager.ActionManager;
import com.norterix.qmote.manager.QmoteManager;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.ApiError;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.stub.BleButton;
import com.norterix.qmote.stub.Hosts;
import com.norterix.qmote.util.Commands;
import com.norterix.qmote.util.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Area B: the button service (device store, connection, clicks, find phone, Bluetooth events). */
public class ServiceTest extends AppTest {
    /**
     * Fixed address of the stored device and its simulated button; device() looks the record up by
     * it.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * Filled by the create listener in sounds(), in the order the app creates players, so the last
     * one is the newest sound.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Cleanup steps added as services and screens are built; end() runs them in the order they
     * were added.
     */
    private final List<Runnable> ends = new ArrayList<>();

    /**
     * Each data source is given a 60 s duration and no preparation delay, so players prepare and
     * play without real files.
     */
    @Before
    public void sounds() {
        // every sound the app plays is a playable file to the host
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Services and screens leave the process-wide EventBus, as when the app ends. */
    @After
    public void end() {
        // Run after every test, including ones that failed partway, so no service or screen stays
        // attached to the EventBus.
        ends.forEach(Runnable::run);
    }

    /** A device stored as the app stores it, and its button in range. */
    private BleButton stored(int mode, int volume, int feedback) {
        BleButton button = new BleButton(ADDRESS, Logger.defaultName(ADDRESS));
        // Asserts the add succeeded, so the store is empty of this address when the test begins.
        assertTrue(app.qmoteManager.addQmote(new QmoteDevice(ADDRESS, "Desk", "", mode, "", volume, "", "", feedback, "")));
        return button;
    }

    /** The app's start: a fresh device list, then the service as MainActivity starts it. */
    private QService start() {
        // A new manager starts with no in-memory devices, so whatever the service connects must
        // have been read back from storage.
        app.qmoteManager = new QmoteManager(app);
        ServiceController<QService> service = Robolectric.buildService(QService.class).create().startCommand(0, 0);
        // Destroying the service at test end is registered at once, before any assertion can fail.
        ends.add(service::destroy);
        return service.get();
    }

    private QmoteDevice device() {
        return app.qmoteManager.findQmote(ADDRESS);
    }

    private void connected(BleButton button, int connects) {
        // Connected means the connect count has reached the given value, the button has
        // notifications on, and the record reports status 1.
        waitFor(() -> button.connects == connects && button.buttonNotifying && device() != null && device().getStatus() == 1);
    }

    /**
     * Stored devices and their actions are read back when the service starts, and a start with no
     * device manager does not fail.
     */
    @Test
    public void b1_devicesAndActionsAreReadBackAtStart() {
        BleButton button = stored(0, 70, 5);
        // The action is stored for click 2 with function 12 and level 120, and is checked field by
        // field after the read-back.
        device().getManager().add(new Action(ADDRESS, 2, 12, true, 120, null));
        // adding it again (Add on a stored, connected device) keeps the stored record
        assertFalse(app.qmoteManager.addQmote(new QmoteDevice(ADDRESS, "Other", "", 0, "", 20, "", "", 1, "")));
        start();
        // the service connects what it has read back
        connected(button, 1);
        assertEquals("Desk", device().getDeviceName());
        assertEquals(70, device().getFindPhoneVolume());
        assertEquals(5, device().getFeedback());
        List<Action> actions = device().getManager().getActionsForId(2);
        assertEquals(1, actions.size());
        assertEquals(12, actions.get(0).getFunction());
        assertEquals(120, actions.get(0).getLevel());
        // a start before the app has its device manager has nothing to read back, and still starts
        QmoteManager manager = app.qmoteManager;
        app.qmoteManager = null;
        try {
            // Only the lack of an exception is checked for this start; its destroy is still
            // registered for cleanup.
            ends.add(Robolectric.buildService(QService.class).create().startCommand(0, 0)::destroy);
        } finally {
            app.qmoteManager = manager;
        }
    }

    /** Writes the full storage refuses are reported, and the list keeps what stays stored. */
    @Test
    public void b1_refusedWritesAreReportedAndKeepTheList() {
        stored(0, 50, 4);
        ActionManager actions = device().getManager();
        // Two actions each for clicks 1 and 2, the first carrying an ApiError, plus one for click
        // 3, give five actions.
        for (int click = 1; click <= 2; click++) {
            actions.add(new Action(ADDRESS, click, 7, true, 1, new ApiError(1, "mail", "Me", "hi")));
            actions.add(new Action(ADDRESS, click, 12, true, 100, null));
        }
        actions.add(new Action(ADDRESS, 3, 9, true, 0, null));
        // The manager's database field is read by reflection to reach the SQLite handle where the
        // aborting triggers are installed.
        SQLiteDatabase db = ReflectionHelpers.getField(app.qmoteManager.database, "mDatabase");
        db.execSQL("CREATE TRIGGER full BEFORE INSERT ON table_action_s BEGIN SELECT RAISE(ABORT, 'full'); END");
        // Once inserts abort, update is expected to return -1 rather than throw.
        assertEquals(-1, actions.update(new Action(ADDRESS, 3, 9, false, 0, null)));
        db.execSQL("CREATE TRIGGER kept BEFORE DELETE ON table_action_s BEGIN SELECT RAISE(ABORT, 'full'); END");
        // Both removals run while deletes abort, so the in-memory list must still hold all five
        // actions afterwards.
        app.qmoteManager.deleteAllActions(12);
        actions.removeCloudActions();
        assertEquals(5, actions.size());
    }

    /**
     * A device stored with mode 1 is set up on its first connection, and the results are saved.
     */
    @Test
    public void b2_connectsRunsSetUpAndReconnects() {
        BleButton button = stored(1, 50, 4);
        start();
        connected(button, 1);
        // set-up of a new device: reset, long click on, firmware read, mode back to 0, keep-alive
        waitFor(() -> "1.0.5".equals(device().getFirmware()) && button.keepAlives > 0);
        // Set-up resets the device exactly once and turns its long click on.
        assertEquals(1, button.resets);
        assertTrue(button.longClick);
        assertEquals(0, device().getMode());
        // A fresh manager loaded from storage shows the firmware and mode were written back, not
        // only held in memory.
        app.qmoteManager = new QmoteManager(app);
        app.qmoteManager.loadAll(null);
        waitFor(() -> device() != null);
        assertEquals("1.0.5", device().getFirmware());
        assertEquals(0, device().getMode());
    }

    /**
     * The connect count rises to 2 after the button returns and to 3 after Bluetooth is turned
     * back on.
     */
    @Test
    public void b2_reconnectsAfterDropAndBluetoothOn() {
        BleButton button = stored(0, 50, 4);
        start();
        connected(button, 1);
        button.drop();
        waitFor(() -> device().getStatus() == 0);
        button.restore();
        connected(button, 2);
        BleButton.bluetooth(false);
        waitFor(() -> device().getStatus() == 0);
        BleButton.bluetooth(true);
        connected(button, 3);
    }

    /**
     * Keep-alives are sent only while a device screen is open; none are sent right after
     * connecting.
     */
    @Test
    public void b2_keepAliveWhileDeviceScreenIsOpen() {
        BleButton button = stored(0, 50, 4);
        start();
        connected(button, 1);
        assertEquals(0, button.keepAlives);
        Intent edit = new Intent(app, EditActivity.class).putExtra("key_address", ADDRESS);
        // The edit screen is opened for the stored address, with its pause registered so it leaves
        // the EventBus at the end.
        ends.add(Robolectric.buildActivity(EditActivity.class, edit).setup()::pause);
        waitFor(() -> button.keepAlives > 0);
        // The newest write to the device is expected to begin with 0x2C.
        assertEquals(0x2C, button.writes.get(button.writes.size() - 1)[0]);
    }

    /**
     * A click runs its stored action, gives feedback, posts a result notification, broadcasts the
     * click and sends a cloud trigger.
     */
    @Test
    public void b3_clickRunsItsActionsWithFeedbackBroadcastAndCloudTrigger() {
        logIn();
        BleButton button = stored(0, 50, 7);
        device().getManager().add(new Action(ADDRESS, 2, 12, true, 120, null));
        // adding it again (Add on a stored, connected device) keeps the stored record
        assertFalse(app.qmoteManager.addQmote(new QmoteDevice(ADDRESS, "Other", "", 0, "", 20, "", "", 1, "")));
        start();
        connected(button, 1);
        // the cloud token comes from the device's answer to the server's inquiry
        waitFor(() -> !device().getToken().isEmpty());
        int triggers = Hosts.cloud.triggers().size();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The ring volume is set to 5 before the press; the action for click 2 then moves the
        // ringer into vibrate mode.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        button.press(2);
        waitFor(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
        // With feedback 7 the click both vibrates for 200 ms and plays a sound.
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(players.stream().anyMatch(MediaPlayer::isPlaying));
        Notification result = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12);
        // The result notification uses the action's function, 12, as its id, and its title is the
        // action's label after an "[O]" prefix.
        assertEquals("[O]" + app.getString(Action.ACTION_LABELS.get(12)), result.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream().filter(i -> "QmoteCommand".equals(i.getAction())).findFirst().get();
        assertEquals(ADDRESS, broadcast.getStringExtra("QmoteAddress"));
        assertEquals(2, broadcast.getIntExtra("QmoteClick", 0));
        waitFor(() -> Hosts.cloud.triggers().size() > triggers);
        String trigger = Hosts.cloud.triggers().get(Hosts.cloud.triggers().size() - 1);
        // The new trigger must name the device's address and carry the click as its press pattern.
        assertTrue(trigger, trigger.contains(ADDRESS) && trigger.contains("\"press_pattern\":2"));
    }

    /**
     * A click that arrives after its device was removed is ignored; the test passes if handling it
     * throws nothing.
     */
    @Test
    public void b3_aClickOnItsWayWhenTheDeviceIsRemovedIsDropped() {
        BleButton button = stored(0, 50, 4);
        start();
        connected(button, 1);
        // The GATT link and its callback are taken by reflection before removal, since after
        // removal the device no longer offers them.
        BluetoothGatt gatt = ReflectionHelpers.callInstanceMethod(device(), "getGatt");
        BluetoothGattCallback callback = ReflectionHelpers.callInstanceMethod(device(), "getGattCallback");
        BluetoothGattCharacteristic click = gatt.getService(Commands.controlServiceId).getCharacteristic(Commands.buttonCharacteristicId);
        assertTrue(app.qmoteManager.removeQmote(ADDRESS));
        // the system hands on a click that was on its way when the link closed: nothing is run
        click.setValue(new byte[]{1});
        // The callback is called directly to deliver the click as the system would after the link
        // has closed.
        callback.onCharacteristicChanged(gatt, click);
    }

    /**
     * With the location option on, a trigger carries a map path of the last fix; without a fix the
     * click still triggers.
     */
    @Test
    public void b3_locationReplacesTheTriggerMessageWhenTheUserTurnedItOn() {
        logIn();
        BleButton button = stored(0, 50, 4);
        device().getManager().add(new Action(ADDRESS, 1, 12, true, 120, null));
        start();
        connected(button, 1);
        waitFor(() -> !device().getToken().isEmpty());
        // The option is the uart_location flag in the QCLOUD_SP preferences.
        app.getSharedPreferences("QCLOUD_SP", Context.MODE_PRIVATE).edit().putBoolean("uart_location", true).apply();
        // no fix yet: the click still runs its actions and triggers without a location
        int triggers = Hosts.cloud.triggers().size();
        button.press(1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Both the action's effect on the ringer and a new trigger are required, so the press ran
        // in full despite having no fix.
        waitFor(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE && Hosts.cloud.triggers().size() > triggers);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.5);
        fix.setLongitude(121.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        button.press(1);
        waitFor(() -> Hosts.cloud.triggers().size() > triggers + 1);
        // The trigger at index triggers + 1 is the second press's; the fix is written as latitude
        // and longitude joined by an underscore.
        assertTrue(Hosts.cloud.triggers().get(triggers + 1).contains("/map/25.5_121.25"));
    }

    /**
     * A find-phone press rings at the device's volume setting and restores the earlier volume when
     * ringing stops.
     */
    @Test
    public void b4_findPhoneRingsAtTheDeviceVolumeUntilStopped() {
        BleButton button = stored(0, 60, 4);
        QService service = start();
        connected(button, 1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The ring volume is the stream maximum scaled by the device's 60 percent; a maximum of 15
        // gives 9.
        int ringing = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100;
        button.press(0xFF);
        waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == ringing);
        MediaPlayer ring = players.get(players.size() - 1);
        assertTrue(ring.isPlaying());
        // the user opens the app while it rings: MainActivity starts the service again
        service.onStartCommand(new Intent(app, QService.class), 0, 2);
        connected(button, 2);
        assertTrue(ring.isPlaying());
        button.press(0);
        waitFor(() -> !ring.isPlaying());
        // Stopping the ring restores the music volume of 3 that was set before it started.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the find-phone notification's dismiss stops it too
        button.press(0xFF);
        waitFor(() -> players.get(players.size() - 1).isPlaying());
        // The dismiss broadcast stops a second ring in the same way as the button does.
        app.sendBroadcast(new Intent("FindPhoneNotificationDismiss"));
        waitFor(() -> !players.get(players.size() - 1).isPlaying());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** The main screen as the launcher opens it, and the service it starts. */
    private MainActivity mainScreen() {
        // A fresh manager makes the service read the stored devices back, as at app start.
        app.qmoteManager = new QmoteManager(app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ends.add(main::pause);
        // The service is built from the intent MainActivity sent, because Robolectric does not run
        // started services by itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(QService.class.getName(), started.getComponent().getClassName());
        ServiceController<QService> service = Robolectric.buildService(QService.class, started).create().startCommand(0, 0);
        ends.add(service::destroy);
        return main.get();
    }

    private static MessageDialog dialog() {
        // The newest dialog is cast directly, so it fails if that dialog is not a MessageDialog.
        return (MessageDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Bonding-keys-full and HID states reported by the device lead to notifications and
     * main-screen dialogs, and a newly bonded device gets connected.
     */
    @Test
    public void b5_bondingKeysFullAndHidCautionReachTheMainScreen() {
        logIn();
        // The manufacturer is set through ShadowBuild for the HID branch below.
        ShadowBuild.setManufacturer("LG");
        BleButton button = stored(1, 50, 4);
        button.hid = 0;
        // The button is set to report this connect status at connection, which the test expects to
        // produce the bonding-keys-full caution.
        button.connectStatus = new byte[]{0x03, 0x02};
        MainActivity main = mainScreen();
        connected(button, 1);
        // bonding keys full: a notification and the main screen's dialog, whose OK sends the bonding command
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals(app.getString(R.string.caution_c_bonding_key_full), text(dialog(), R.id.tvContent));
        assertTrue(notification(1000) != null);
        dialog().findViewById(R.id.btnPositive).performClick();
        // The dialog's OK is expected to make the app write a command whose first byte is 0x29.
        waitFor(() -> button.writes.stream().anyMatch(w -> w[0] == 0x29));
        // LG with HID on: HID is turned off, with a caution notification, then the main screen's dialog
        waitFor(() -> dialog().isShowing() && text(dialog(), R.id.tvContent).equals(app.getString(R.string.caution_c_disable_hid)));
        // The HID caution appears after the bonding dialog, and the device's HID value must end at
        // 0.
        assertEquals(0, button.hid);
        assertTrue(notification(1005) != null);
        // a device the user bonds is connected once the system reports it bonded
        BleButton second = new BleButton("C0:FF:EE:00:00:02", "B");
        assertTrue(app.qmoteManager.addQmote(new QmoteDevice(second.address, "Two", "", 0, "", 50, "", "", 4, "")));
        // pair() starts bonding; the service connects the device once the system reports it
        // bonded.
        app.qmoteManager.findQmote(second.address).pair();
        waitFor(() -> second.isConnected() && app.qmoteManager.findQmote(second.address).getStatus() == 1);
        assertFalse(main.isFinishing());
    }

    /**
     * Bluetooth turned off makes the main screen ask to enable it; an adapter without Bluetooth
     * support gets a caution dialog.
     */
    @Test
    public void b5_bluetoothOffOrAbsentReachesTheMainScreen() {
        logIn();
        BleButton button = stored(0, 50, 4);
        MainActivity main = mainScreen();
        connected(button, 1);
        BleButton.bluetooth(false);
        // The polling keeps taking started activities until it finds the enable request, so other
        // launches before it are skipped.
        waitFor(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.getAction());
        });
        // A new main screen built after support is turned off shows the not-supported caution at
        // once.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ends.add(Robolectric.buildActivity(MainActivity.class).setup()::pause);
        assertEquals(app.getString(R.string.caution_c_bt_not_support), text(dialog(), R.id.tvContent));
    }

    private Notification notification(int id) {
        // Returns null when no notification with that id has been posted, which the assertions use
        // to check one was.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }
}
