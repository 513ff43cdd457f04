/*
 * Keeps one Flashlight per application object; it switches the torch of the first camera that
 * reports a flash and mirrors the torch state in a volatile flag. The constructor picks the camera
 * and registers a torch callback on the main looper. setEnabled writes the flag after a successful
 * call, and the callback overwrites it whenever the system reports a change.
 */
package com.norterix.qmote.util;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import com.norterix.qmote.manager.QApplication;

/**
 * Torch of the first camera with a flash, through CameraManager (API 23 and up). The state follows
 * the torch callback, so a change made by another app is seen too.
 */
public class Flashlight {
    private static Flashlight instance;

    private final Context context;
    private final CameraManager cameraManager;
    private String cameraId;
    /**
     * Volatile because the callback writes it on the main thread while callers may read it from
     * any thread.
     */
    private volatile boolean enabled = false;

    private Flashlight(Context context) {
        this.context = context;
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // The characteristic can be absent, so Boolean.TRUE.equals treats a null as no
                // flash.
                Boolean flash = cameraManager.getCameraCharacteristics(id)
                        .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    cameraId = id;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            Logger.error("Flashlight", e.toString());
        }
        // With no flash camera, nothing is registered and setEnabled only logs.
        if (cameraId != null) {
            // The callback reports the current state at once and every later change.
            cameraManager.registerTorchCallback(new TorchStateCallback(this),
                    new Handler(Looper.getMainLooper()));
        }
    }

    public static synchronized Flashlight getInstance() {
        // one per application (a test run builds a new application for every test)
        if (instance == null || instance.context != QApplication.getInstance()) {
            instance = new Flashlight(QApplication.getInstance());
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean on) {
        if (cameraId == null) {
            Logger.error("Flashlight", "no camera with a flash");
            return;
        }
        try {
            cameraManager.setTorchMode(cameraId, on);
            // Set only after setTorchMode returns; on CameraAccessException the flag keeps its old
            // value.
            enabled = on;
        } catch (CameraAccessException e) {
            Logger.error("Flashlight", e.toString());
        }
    }

    /**
     * Keeps the flag in step with the torch of the chosen camera.
     */
    private static final class TorchStateCallback extends CameraManager.TorchCallback {
        final Flashlight flashlight;

        TorchStateCallback(Flashlight flashlight) {
            this.flashlight = flashlight;
        }

        @Override
        public void onTorchModeChanged(String id, boolean on) {
            // The callback hears about every camera, so only the chosen id changes the flag.
            if (id.equals(flashlight.cameraId)) {
                flashlight.enabled = on;
            }
        }

        @Override
        public void onTorchModeUnavailable(String id) {
            if (id.equals(flashlight.cameraId)) {
                // An unavailable torch counts as off.
                flashlight.enabled = false;
            }
        }
    }
}
