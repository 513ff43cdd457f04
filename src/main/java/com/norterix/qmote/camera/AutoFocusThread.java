package com.norterix.qmote.camera;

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
        // The camera may have been released during the wait.
        if (activity.camera != null) {
            activity.camera.autoFocus(new AutoFocusResultCallback(this));
        }
    }
}
