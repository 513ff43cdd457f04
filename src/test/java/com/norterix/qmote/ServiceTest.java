package com.norterix.qmote;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.norterix.qmote.manager.QmoteManager;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.stub.BleButton;
import com.norterix.qmote.stub.Hosts;
import com.norterix.qmote.util.Logger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Area B: the button service (device store, connection, clicks, find phone, Bluetooth events). */
public class ServiceTest extends AppTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void sounds() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // every sound the app plays is a playable file to the host
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** A device stored as the app stores it, and its button in range. */
    private BleButton stored(int mode, int volume, int feedback) {
        BleButton button = new BleButton(ADDRESS, Logger.defaultName(ADDRESS));
        assertTrue(app.qmoteManager.addQmote(new QmoteDevice(ADDRESS, "Desk", "", mode, "", volume, "", "", feedback, "")));
        return button;
    }

    /** The app's start: a fresh device list, then the service as MainActivity starts it. */
    private QService start() {
        app.qmoteManager = new QmoteManager(app);
        return Robolectric.buildService(QService.class).create().startCommand(0, 0).get();
    }

    private QmoteDevice device() {
        return app.qmoteManager.findQmote(ADDRESS);
    }

    private void connected(BleButton button, int connects) {
        waitFor(() -> button.connects == connects && button.buttonNotifying && device() != null && device().getStatus() == 1);
    }

    @Test
    public void b1_devicesAndActionsAreReadBackAtStart() {
        stored(0, 70, 5);
        app.qmoteManager.findQmote(ADDRESS).getManager().add(new Action(ADDRESS, 2, 12, true, 120, null));
        start();
        waitFor(() -> device() != null);
        assertEquals("Desk", device().getDeviceName());
        assertEquals(70, device().getTimeout());
        assertEquals(5, device().getPriority());
        List<Action> actions = device().getManager().getActionsForId(2);
        assertEquals(1, actions.size());
        assertEquals(12, actions.get(0).getFunction());
        assertEquals(120, actions.get(0).getLevel());
    }

    @Test
    public void b2_connectsRunsSetUpAndReconnects() {
        BleButton button = stored(1, 50, 4);
        start();
        connected(button, 1);
        // set-up of a new device: reset, long click on, firmware read, mode back to 0, keep-alive
        waitFor(() -> "1.0.5".equals(device().getLabel()) && button.keepAlives > 0);
        assertEquals(1, button.resets);
        assertTrue(button.longClick);
        assertEquals(0, device().getMode());
        app.qmoteManager = new QmoteManager(app);
        app.qmoteManager.loadAll(null);
        waitFor(() -> device() != null);
        assertEquals("1.0.5", device().getLabel());
        assertEquals(0, device().getMode());
    }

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

    @Test
    public void b2_keepAliveWhileDeviceScreenIsOpen() {
        BleButton button = stored(0, 50, 4);
        start();
        connected(button, 1);
        assertEquals(0, button.keepAlives);
        Intent edit = new Intent(app, com.norterix.qmote.activity.EditActivity.class).putExtra("key_address", ADDRESS);
        Robolectric.buildActivity(com.norterix.qmote.activity.EditActivity.class, edit).setup();
        waitFor(() -> button.keepAlives > 0);
        assertEquals(0x2C, button.writes.get(button.writes.size() - 1)[0]);
    }

    @Test
    public void b3_clickRunsItsActionsWithFeedbackBroadcastAndCloudTrigger() {
        logIn();
        BleButton button = stored(0, 50, 7);
        device().getManager().add(new Action(ADDRESS, 2, 12, true, 120, null));
        start();
        connected(button, 1);
        // the cloud token comes from the device's answer to the server's inquiry
        waitFor(() -> !device().getToken().isEmpty());
        int triggers = Hosts.cloud.triggers().size();
        button.press(2);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        waitFor(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(players.stream().anyMatch(MediaPlayer::isPlaying));
        Notification result = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12);
        assertEquals("[O]" + app.getString(Action.ACTION_LABELS.get(12)), result.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream().filter(i -> "QmoteCommand".equals(i.getAction())).findFirst().get();
        assertEquals(ADDRESS, broadcast.getStringExtra("QmoteAddress"));
        assertEquals(2, broadcast.getIntExtra("QmoteClick", 0));
        waitFor(() -> Hosts.cloud.triggers().size() > triggers);
        String trigger = Hosts.cloud.triggers().get(Hosts.cloud.triggers().size() - 1);
        assertTrue(trigger, trigger.contains(ADDRESS) && trigger.contains("\"press_pattern\":2"));
    }

    @Test
    public void b4_findPhoneRingsAtTheDeviceVolumeUntilStopped() {
        BleButton button = stored(0, 60, 4);
        start();
        connected(button, 1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int ringing = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100;
        button.press(0xFF);
        waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == ringing);
        MediaPlayer ring = players.get(players.size() - 1);
        assertTrue(ring.isPlaying());
        button.press(0);
        waitFor(() -> !ring.isPlaying());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // the find-phone notification's dismiss stops it too
        button.press(0xFF);
        waitFor(() -> players.get(players.size() - 1).isPlaying());
        app.sendBroadcast(new Intent("FindPhoneNotificationDismiss"));
        waitFor(() -> !players.get(players.size() - 1).isPlaying());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
