/*
 * Click listener for the shutter button that calls takePicture. That method disables the button
 * and posts EnableButtonRunnable 200 ms later.
 */
package com.norterix.qmote.camera;

import android.view.View;

class TakePictureListener implements View.OnClickListener {

    final CameraActivity cameraActivity;

    TakePictureListener(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void onClick(View view) {
        cameraActivity.takePicture();
    }
}
