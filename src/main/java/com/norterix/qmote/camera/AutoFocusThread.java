package com.norterix.qmote.camera;

import android.hardware.Camera;

/**
 * Waits 100 ms off the UI thread, then starts autofocus.
 */
class AutoFocusThread extends Thread {
    final CameraActivity activity;

    AutoFocusThread(CameraActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        try {
            sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The camera may have been released during the wait, or on the UI thread just after the
        // check, so it is read once and a released one's exception is caught.
        Camera camera = activity.camera;
        if (camera != null) {
            try {
                camera.autoFocus(new AutoFocusResultCallback(this));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
