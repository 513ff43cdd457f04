/*
 * Receives the outcome of the autofocus that AutoFocusThread starts. Only when focusing succeeded
 * does it ask that thread's activity to reconfigure the camera.
 */
package com.norterix.qmote.camera;

import android.hardware.Camera;

class AutoFocusResultCallback implements Camera.AutoFocusCallback {
    final AutoFocusThread thread;

    AutoFocusResultCallback(AutoFocusThread thread) {
        this.thread = thread;
    }
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success) {
            thread.activity.configureCamera();
        }
    }
}
