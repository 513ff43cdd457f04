/*
 * Shutter callback that does nothing when the shutter fires; the stored activity is never read.
 */
package com.norterix.qmote.camera;

import android.hardware.Camera;

class SilentShutterCallback implements Camera.ShutterCallback {
    final CameraActivity activity;

    SilentShutterCallback(CameraActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onShutter() {
    }
}
