/*
 * Click listener that steps the flash mode of the activity's current camera. The camera may be
 * null, and updateFlashMode then changes nothing.
 */
package com.norterix.qmote.camera;

import android.view.View;

class FlashClickListener implements View.OnClickListener {

    final CameraActivity cameraActivity;

    FlashClickListener(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void onClick(View view) {
        cameraActivity.updateFlashMode(cameraActivity.camera);
    }
}
