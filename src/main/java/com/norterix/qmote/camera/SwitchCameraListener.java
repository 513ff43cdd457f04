/*
 * Click listener for the switch button, which calls switchCamera. bindListeners attaches it only
 * when both a front and a back camera are reported.
 */
package com.norterix.qmote.camera;

import android.view.View;

class SwitchCameraListener implements View.OnClickListener {

    final CameraActivity cameraActivity;

    SwitchCameraListener(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void onClick(View view) {
        cameraActivity.switchCamera();
    }
}
