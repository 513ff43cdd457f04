package com.norterix.qmote;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norterix.qmote.activity.MainActivity;
import com.norterix.qmote.camera.CameraActivity;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.stub.BleButton;
import com.norterix.qmote.util.Commands;
import com.norterix.qmote.util.Logger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** H1-H4: the screens a click opens (camera, dashboard, fake call, screenshot). */
public class HelperScreensTest extends AppTest {
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    private BleButton button;

    /** A stored device with one action, the main screen, the service it starts, the button connected. */
    private void startApp(int click, int function, int level, Object extra) {
        button = new BleButton(ADDRESS, Logger.defaultName(ADDRESS));
        QmoteDevice device = new QmoteDevice(ADDRESS, "Mine", "", 0, "", 50, "", "", 4, "");
        assertTrue(app.qmoteManager.addQmote(device));
        device.getManager().add(new Action(ADDRESS, click, function, true, level, extra));
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(QService.class, start).create().startCommand(0, 1);
        waitFor(() -> button.isConnected() && button.buttonNotifying);
        waitFor(() -> app.qmoteManager.findQmote(ADDRESS).getStatus() == 1);
    }

    /** The screen the service started for the click, run through its start. */
    private <T extends Activity> ActivityController<T> opened(Class<T> type) {
        waitFor(() -> peek(type) != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup();
    }

    private Intent peek(Class<?> type) {
        Intent next = shadowOf(app).peekNextStartedActivity();
        while (next != null && !type.getName().equals(next.getComponent().getClassName())) {
            shadowOf(app).getNextStartedActivity();
            next = shadowOf(app).peekNextStartedActivity();
        }
        return next;
    }

    @Test
    public void cameraOpensByClickAndShutterClickSavesJpeg() throws Exception {
        startApp(1, 1, 0, null);
        assertTrue(button.press(1));
        ActivityController<CameraActivity> screen = opened(CameraActivity.class);
        SurfaceView surface = screen.get().findViewById(R.id.surfaceView);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
        }
        System.out.println("photo " + Commands.PHOTO_FOLDER);
        assertTrue(button.press(2));
        File dir = new File(Commands.PHOTO_FOLDER);
        waitFor(() -> dir.list() != null && dir.list().length == 1);
        byte[] jpeg = Files.readAllBytes(new File(dir, dir.list()[0]).toPath());
        System.out.println("len " + jpeg.length + " " + dir.list()[0]);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }
}
