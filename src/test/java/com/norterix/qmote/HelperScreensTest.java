/*
 * Drives each helper screen end to end under Robolectric. startApp stores a device with one
 * action, builds the main screen, starts the service that screen requested, and waits until the
 * simulated button is connected and notifying. A press then makes the service start a screen,
 * which opened() finds among the started activities and runs through setup. Tests act on that
 * screen's views or on Robolectric shadows, then read results back from shadows, broadcasts and
 * the saved files. Every controller goes into screens so close() can destroy it; close() also
 * resets the static camera list and the Flashlight singleton, which would otherwise carry into the
 * next test.
 */
package com.norterix.qmote;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norterix.qmote.action.DashboardActivity;
import com.norterix.qmote.action.FakeCallActivity;
import com.norterix.qmote.action.ScreenShotActivity;
import com.norterix.qmote.activity.MainActivity;
import com.norterix.qmote.camera.CameraActivity;
import com.norterix.qmote.camera.CameraCommands;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.stub.BleButton;
import com.norterix.qmote.stub.ScreenCapture;
import com.norterix.qmote.util.Commands;
import com.norterix.qmote.util.Flashlight;
import com.norterix.qmote.util.Logger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** H1-H4: the screens a click opens (camera, dashboard, fake call, screenshot). */
public class HelperScreensTest extends AppTest {
    /**
     * The simulated button's address; startApp stores the device and its action under it, and the
     * BleButton is created with the same value.
     */
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * Assigned by startApp; tests press clicks on it only after the waits in startApp have seen it
     * connected and notifying.
     */
    private BleButton button;
    /**
     * Every controller built by startApp and opened(), in build order, so index 0 is always the
     * main screen, which the screenshot test draws; close() walks the list to tear them all down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Stays null in a test that never calls startApp, so close() checks it before destroying.
     */
    private ServiceController<QService> service;

    /** A stored device with one action, the main screen, the service it starts, the button connected. */
    private void startApp(int click, int function, int level, Object extra) {
        // The phone's external storage.
        new File(Commands.QMOTE_DIR).getParentFile().mkdirs();
        // Created before the service starts; the first wait below depends on this object becoming
        // connected and notifying.
        button = new BleButton(ADDRESS, Logger.defaultName(ADDRESS));
        QmoteDevice device = new QmoteDevice(ADDRESS, "Mine", "", 0, "", 50, "", "", 4, "");
        // Asserted so that a refused device fails here, not later inside a wait.
        assertTrue(app.qmoteManager.addQmote(device));
        // The single action carries the test's click, function, level and extra, so one press of
        // that click is what opens the screen under test.
        device.getManager().add(new Action(ADDRESS, click, function, true, level, extra));
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        // The service intent is taken from what the main screen started, not built by hand, so the
        // service gets exactly the extras the app sent.
        Intent start = shadowOf(app).getNextStartedService();
        // create followed by startCommand runs the service's start path, with start id 1.
        service = Robolectric.buildService(QService.class, start).create().startCommand(0, 1);
        // Both waits are needed before a press can be delivered: the button side must be connected
        // with notifications on, and the stored device must also reach status 1.
        waitFor(() -> button.isConnected() && button.buttonNotifying);
        waitFor(() -> app.qmoteManager.findQmote(ADDRESS).getStatus() == 1);
    }

    /** The screen the service started for the click, run through its start. */
    private <T extends Activity> ActivityController<T> opened(Class<T> type) {
        // peek discards unrelated started activities until the wanted one is at the head, so the
        // getNextStartedActivity that follows returns exactly it.
        waitFor(() -> peek(type) != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The screen is built with the service's own intent, and setup runs it through create,
        // start and resume.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    /** Ends what the test started (their event subscriptions outlive the test) and the phone's cameras. */
    @After
    public void close() {
        // Screens a test already destroyed itself are skipped, so each is destroyed once.
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        if (service != null) {
            service.destroy();
        }
        // Camera info added through addCameraInfo is static and would otherwise still be listed in
        // the next test.
        ShadowCamera.clearCameraInfo();
        // Clearing the singleton makes the next test's Flashlight pick its camera again.
        ReflectionHelpers.setStaticField(Flashlight.class, "instance", null);
    }

    /**
     * Returns the first started-activity intent for the class without removing it. Intents ahead
     * of it that have no component or target another class are consumed. Returns null when none is
     * queued, so waitFor keeps polling.
     */
    private Intent peek(Class<?> type) {
        Intent next = shadowOf(app).peekNextStartedActivity();
        while (next != null && (next.getComponent() == null || !type.getName().equals(next.getComponent().getClassName()))) {
            shadowOf(app).getNextStartedActivity();
            next = shadowOf(app).peekNextStartedActivity();
        }
        return next;
    }

    /**
     * Builds the CameraInfo that ShadowCamera reports for a camera id; the camera test registers a
     * back camera at 90 degrees and a front camera at 270.
     */
    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** A two-finger event with the fingers the given distance apart. */
    private static MotionEvent fingers(int action, float spacing) {
        // Pointer ids 0 and 1 lie on one row at y 200, pointer 0 at x 50 and pointer 1 at 50 +
        // spacing; spacing 100 puts them at 50 and 150.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 50 + i * spacing;
            coords[i].y = 200;
        }
        // Down time and event time are both 0; pressure and size are 1 and every other field is 0.
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The file the app saved in the folder and handed to the media scanner. */
    private File scanned(String folder) {
        // Waits until a media scanner broadcast for a file under the folder appears, then turns
        // the path of its data URI into a File.
        waitFor(() -> peekScan(folder) != null);
        return new File(peekScan(folder).getData().getPath());
    }

    /**
     * Reads every broadcast sent so far, in order, and returns the first scan request under the
     * folder, so after several saves it returns the earliest; null when there is none, which the
     * refused-screenshot test relies on.
     */
    private Intent peekScan(String folder) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && i.getData().getPath().startsWith(folder)) {
                return i;
            }
        }
        return null;
    }

    /**
     * File.list returns null when the folder does not exist yet, so a missing folder counts as
     * zero files.
     */
    private static String[] files(String folder) {
        String[] names = new File(folder).list();
        return names == null ? new String[0] : names;
    }

    /** The phone's camera: Robolectric's, with a shutter that hands on a JPEG of what the lens sees. */
    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        /**
         * RealObject gives the Camera being shadowed, so the JPEG callback receives the same
         * instance the activity holds.
         */
        @RealObject
        Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The picture is a 64x48 bitmap of one colour, compressed to JPEG at quality 90.
            Bitmap seen = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            seen.eraseColor(0xFF3080C0);
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            seen.compress(Bitmap.CompressFormat.JPEG, 90, picture);
            // The parent gets null for the JPEG callback, so that callback runs exactly once, from
            // the next line, with real JPEG bytes.
            super.takePicture(shutter, raw, null);
            jpeg.onPictureTaken(picture.toByteArray(), camera);
        }
    }

    @Test
    @Config(shadows = Lens.class)
    public void cameraOpensByClickAndShutterClickSavesJpeg() throws Exception {
        // Two cameras are registered so the switch button has a front camera at id 1 to open.
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        // Function 1 on click 1, level 0, no extra: the action the first press runs.
        startApp(1, 1, 0, null);
        assertTrue(button.press(1));
        ActivityController<CameraActivity> screen = opened(CameraActivity.class);
        CameraActivity activity = screen.get();
        // The system creates the preview surface once the window shows.
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        // Each callback the activity registered on the fake holder is invoked by hand, which makes
        // it start the preview on this holder.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        // The activity's private camera field, read by reflection, so it can be inspected through
        // its shadow.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());
        // A surface change focuses.
        holder.emitSurfaceChanged(0, 320, 470);
        waitFor(() -> shadowOf(camera).hasRequestedAutoFocus());
        // Answers the pending focus request as successful.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        // Flash off -> on.
        Camera.Parameters params = camera.getParameters();
        // The supported modes are set on the shadow of this parameters object, and the flash
        // starts off, so the click must move it to on.
        shadowOf(params).setSupportedFlashModes("off", "on", "auto");
        params.setFlashMode("off");
        activity.findViewById(R.id.flashBtn).performClick();
        assertEquals("on", camera.getParameters().getFlashMode());
        // A tap focuses on a metering area around it.
        shadowOf(params).setMaxNumMeteringAreas(1);
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 235, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160, 235, 0));
        // Runs the work the touch posted on the main looper before the focus request is checked.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> shadowOf(camera).hasRequestedAutoFocus());
        // The middle of the 320x470 screen is the middle of the sensor's -1000..1000 grid.
        assertEquals(new Rect(-100, -100, 100, 100), camera.getParameters().getMeteringAreas().get(0).rect);
        // Fingers spread from 100 to 250 px zoom in one step.
        params.set("zoom-supported", "true");
        params.set("max-zoom", "30");
        // The second finger goes down: ACTION_POINTER_DOWN with pointer index 1 in the index bits,
        // the fingers 100 px apart.
        surface.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        // The same two pointers moved 250 px apart; this 150 px spread yields zoom 1.
        surface.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 250));
        assertEquals(1, camera.getParameters().getZoom());
        // Switch to the front camera.
        activity.findViewById(R.id.change).performClick();
        // The switch releases the back camera before the front camera, id 1, is opened.
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // Click 2 (the double click) is the shutter of a screen opened by click 1: a JPEG is saved.
        String folder = Commands.PHOTO_FOLDER;
        // Counted before the press because the folder can hold files from earlier tests, so only
        // the new file is measured.
        int before = files(folder).length;
        assertTrue(button.press(2));
        // scanned waits for the media scan broadcast, so this read happens after the save.
        byte[] jpeg = Files.readAllBytes(scanned(folder).toPath());
        assertEquals(before + 1, files(folder).length);
        // The first two bytes, read unsigned and joined big-endian, must be the JPEG
        // start-of-image marker 0xFFD8.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        // A second save in the same second keeps the first picture.
        Bitmap shot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertNotEquals(CameraActivity.saveBitmap(folder, shot), CameraActivity.saveBitmap(folder, shot));
        // The opening click closes it.
        assertTrue(button.press(1));
        // The close request comes through the service, so finishing is awaited.
        waitFor(activity::isFinishing);
    }

    /**
     * Collects the QmoteAction extra of each QmoteCommand broadcast whose given extra equals
     * value. It reads every broadcast sent in the test, so counts only grow, and the waits compare
     * them with exact totals.
     */
    private List<String> commands(String key, String value) {
        List<String> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("QmoteCommand".equals(i.getAction()) && value.equals(i.getStringExtra(key))) {
                found.add(i.getStringExtra("QmoteAction"));
            }
        }
        return found;
    }

    /** With the companion camera app installed, the camera runs there by broadcasts, for the device that opened it. */
    @Test
    public void companionCameraShutterIsTheOpeningDevicesClick() {
        // Only the package name and its application info are set; that is enough for the package
        // manager shadow to list it as installed.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.norterix.opencamera";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        shadowOf(app.getPackageManager()).installPackage(companion);
        // A second stored device is connected as well, to show that only the opening device's
        // double click works as the shutter.
        String otherAddress = "C0:FF:EE:00:00:02";
        BleButton other = new BleButton(otherAddress, Logger.defaultName(otherAddress));
        assertTrue(app.qmoteManager.addQmote(new QmoteDevice(otherAddress, "Other", "", 0, "", 50, "", "", 4, "")));
        // Level 2: a picture as soon as the camera is ready.
        startApp(1, 1, 2, null);
        // startApp waits only for its own button, so the other button's connection is awaited
        // here.
        waitFor(() -> other.isConnected() && other.buttonNotifying);

        assertTrue(button.press(1));
        // The opening click sends exactly one open command to the companion.
        waitFor(() -> commands("QmoteAction", "open").size() == 1);
        // The companion reports its camera ready: the picture is asked for, then the camera is closed.
        app.sendBroadcast(new Intent("QmoteCommand").putExtra("QmoteAction", "CameraReady"));
        // With level 2, a CameraReady report leads to exactly one takePicture.
        waitFor(() -> commands("QmoteAction", "takePicture").size() == 1);
        assertTrue(app.getCameraShown());
        // Another device's double click runs as a click of its own; this device's is the shutter.
        assertTrue(other.press(2));
        // The other device's double click is broadcast as a command carrying its own address.
        waitFor(() -> commands("QmoteAddress", otherAddress).size() == 1);
        assertTrue(button.press(2));
        // This device's double click adds a second takePicture.
        waitFor(() -> commands("QmoteAction", "takePicture").size() == 2);
        assertTrue(commands("QmoteAddress", ADDRESS).size() == 1);
        // The camera is closed by a finish command, and the test also waits until singleShot is
        // cleared.
        waitFor(() -> commands("QmoteAction", "finish").size() == 1 && !CameraCommands.singleShot);
    }

    @Test
    public void dashboardOpensByClickAndNextClickClosesIt() {
        // The phone's torch (a camera with a flash) and its camera permission.
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A camera with a flash under id 0, plus the camera permission, gives the torch button
        // something to switch on.
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", flash);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // As in a new process: Flashlight picks its camera once.
        ReflectionHelpers.setStaticField(Flashlight.class, "instance", null);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Normal ringer mode is set so the silence button starts out selected, as asserted below.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        startApp(3, 3, 0, null);

        assertTrue(button.press(3));
        ActivityController<DashboardActivity> screen = opened(DashboardActivity.class);
        DashboardActivity dashboard = screen.get();
        // No dialog is shown at this point, unlike dashboardAsksForWriteSettingsAccess, where the
        // settings op is refused.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        View torch = dashboard.findViewById(R.id.btnFlashlight);
        torch.performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(torch.isSelected());
        View ringer = dashboard.findViewById(R.id.btnSilence);
        assertTrue(ringer.isSelected());
        // One click moves the ringer from normal to vibrate and deselects the button.
        ringer.performClick();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertFalse(ringer.isSelected());
        ((SeekBar) dashboard.findViewById(R.id.seekbarBrightness)).setProgress(200);
        // Progress 200 is written as screen brightness 200; the -1 default would show that nothing
        // was written.
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

        assertTrue(button.press(3));
        waitFor(dashboard::isFinishing);
        // Destroyed here so the next press starts a new screen; close() then skips this one.
        screen.pause().stop().destroy();
        // Opened again while the torch is on, it shows the torch on.
        assertTrue(button.press(3));
        ActivityController<DashboardActivity> again = opened(DashboardActivity.class);
        again.windowFocusChanged(true);
        assertTrue(again.get().findViewById(R.id.btnFlashlight).isSelected());
        again.get().findViewById(R.id.btnFlashlight).performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    /** Without write-settings access the dashboard asks for it; Allow opens the system's page and closes it. */
    @Test
    public void dashboardAsksForWriteSettingsAccess() {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for this app's uid and package makes the write-settings check fail.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        startApp(3, 3, 0, null);
        assertTrue(button.press(3));
        ActivityController<DashboardActivity> screen = opened(DashboardActivity.class);
        // Create, resume and focus each ask, one prompt at a time.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.btnPositive).performClick();
        // Allow starts the system page from the screen itself, so the intent is read from the
        // activity's shadow, not the application's.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen.get()).getNextStartedActivity().getAction());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void fakeCallRingsAndIsAnswered() {
        // The phone's ringtone, ring volume and vibrate-when-ringing setting.
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // The ringtone URI, the vibrate flag and a ring volume of 5 are set before the service
        // starts.
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, tone.toString());
        Settings.System.putInt(app.getContentResolver(), "vibrate_when_ringing", 1);
        // MediaInfo gives the ringtone a 20000 ms duration and no preparation delay, so the player
        // can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(20000, 0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Function 22 on click 4, with Alice as the extra, which is the name the call screen must
        // show.
        startApp(4, 22, 0, "Alice");

        assertTrue(button.press(4));
        ActivityController<FakeCallActivity> screen = opened(FakeCallActivity.class);
        FakeCallActivity call = screen.get();
        assertEquals("Alice", ((TextView) call.findViewById(R.id.txt_display)).getText().toString());
        // The screen's private player field, read by reflection.
        MediaPlayer player = ReflectionHelpers.getField(call, "player");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals(AudioManager.STREAM_RING, shadowOf(player).getTheAudioStreamType());
        Vibrator vibrator = (Vibrator) call.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration is awaited rather than asserted at once; each vibration lasts 1000 ms.
        waitFor(() -> shadowOf(vibrator).isVibrating());
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());

        call.findViewById(R.id.btn_answer).performClick();
        // Answering stops the player and hides the answer button and the call text.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        assertEquals(View.GONE, call.findViewById(R.id.btn_answer).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.txt_call).getVisibility());
        // The thread is read before the wait, so the wait watches that exact thread end.
        Thread ring = ReflectionHelpers.getField(call, "ringThread");
        waitFor(() -> !ring.isAlive());
        call.findViewById(R.id.btn_hang_off).performClick();
        assertTrue(call.isFinishing());
    }

    /**
     * The capture request that screenshotConsent records; the tests send their result back with
     * this same intent.
     */
    private Intent consent;

    /** Function 15 on click 5: the screen asks the system for capture consent. */
    private ActivityController<ScreenShotActivity> screenshotConsent() {
        startApp(5, 15, 0, null);
        assertTrue(button.press(5));
        ActivityController<ScreenShotActivity> screen = opened(ScreenShotActivity.class);
        ScreenShotActivity activity = screen.get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult is matched to this request, so the request code the activity used is
        // checked here.
        assertEquals(258, request.requestCode);
        // Compared by component, because each call to createScreenCaptureIntent returns a new
        // Intent object.
        assertEquals(((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent().getComponent(), request.intent.getComponent());
        consent = request.intent;
        // The handler appears only once the activity has set up its capture, which shows it is
        // ready for the result.
        waitFor(() -> ReflectionHelpers.getField(activity, "mHandler") != null);
        return screen;
    }

    @Test
    @Config(shadows = {ShadowImageReader.class, ScreenCapture.Pixels.class})
    public void screenshotAllowedSavesOneJpeg() throws Exception {
        // ScreenCapture from the test stubs supplies the consent data and records whether capture
        // started and stopped.
        ScreenCapture capture = new ScreenCapture();
        ActivityController<ScreenShotActivity> screen = screenshotConsent();
        ScreenShotActivity activity = screen.get();
        String folder = Commands.SCREENSHOT_FOLDER;
        int before = files(folder).length;
        // Taken before the result is delivered, so the file's timestamp must fall near it.
        long start = System.currentTimeMillis();
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, capture.allowed());
        assertTrue(capture.started);

        // The screen's compositor draws frames; the fifth is saved and the screen closes.
        VirtualDisplay display = ReflectionHelpers.getField(activity, "virtualDisplay");
        // Seven frames are drawn on the activity's handler; the file count below shows that only
        // one is saved.
        ScreenCapture.frames(display, ReflectionHelpers.getField(activity, "mHandler"), 7);
        File shot = scanned(folder);
        assertEquals(before + 1, files(folder).length);
        assertTrue(activity.isFinishing());
        // Named by the 24-hour time of the save.
        Date named = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss'.jpg'").parse(shot.getName());
        // Within 60 s of the start, which leaves time for the waits; the file name is the failure
        // message.
        assertTrue(shot.getName(), Math.abs(named.getTime() - start) < 60000);
        BufferedImage image = ImageIO.read(shot);
        assertEquals(app.getScreenWidth(), image.getWidth());
        assertEquals(app.getScreenHeight(), image.getHeight());
        // The picture is the main screen under the capture, from its RGBA rows (with their padding).
        View main = screens.get(0).get().getWindow().getDecorView();
        Bitmap shown = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
        main.draw(new Canvas(shown));
        // Sums the absolute differences of the blue, green and red channels (shifts 0, 8 and 16)
        // over every pixel and skips alpha.
        long difference = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                for (int shift = 0; shift < 24; shift += 8) {
                    difference += Math.abs((image.getRGB(x, y) >> shift & 0xFF) - (shown.getPixel(x, y) >> shift & 0xFF));
                }
            }
        }
        // Allows an average of 3 per channel per pixel for JPEG loss; a 100x100 image would allow
        // 3 x 3 x 10000 = 90000.
        assertTrue(difference + "", difference < 3L * 3 * image.getWidth() * image.getHeight());
        // Destroying the screen must stop the capture.
        screen.pause().stop().destroy();
        waitFor(() -> capture.stopped);
        // The reader is closed and the capture's thread ends.
        Handler handler = ReflectionHelpers.getField(activity, "mHandler");
        waitFor(() -> !handler.getLooper().getThread().isAlive());
        ImageReader reader = ReflectionHelpers.getField(activity, "imageReader");
        // acquireLatestImage throws IllegalStateException on a closed reader, which proves the
        // reader was closed.
        assertThrows(IllegalStateException.class, reader::acquireLatestImage);
    }

    @Test
    public void screenshotRefusedEndsWithoutFile() {
        ActivityController<ScreenShotActivity> screen = screenshotConsent();
        int before = files(Commands.SCREENSHOT_FOLDER).length;
        // Refusal arrives as RESULT_CANCELED with no data.
        shadowOf(screen.get()).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // Runs the work that destroy posted before the thread is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Handler handler = ReflectionHelpers.getField(screen.get(), "mHandler");
        waitFor(() -> !handler.getLooper().getThread().isAlive());
        // Neither a new file nor a scan request for the screenshot folder.
        assertEquals(before, files(Commands.SCREENSHOT_FOLDER).length);
        assertNull(peekScan(Commands.SCREENSHOT_FOLDER));
    }
}
