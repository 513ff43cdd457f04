/*
 * Re-enables the activity's take-picture button when run; it touches a view, so it belongs on the
 * UI thread.
 */
package com.norterix.qmote.camera;

class EnableButtonRunnable implements Runnable {
    final CameraActivity activity;

    EnableButtonRunnable(CameraActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        activity.takePictureButton.setEnabled(true);
    }
}
