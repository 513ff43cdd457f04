/*
 * Click listener that closes the camera screen by calling finish on the activity it was built
 * with.
 */
package com.norterix.qmote.camera;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

    final CameraActivity cameraActivity;

    CloseClickListener(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void onClick(View view) {
        cameraActivity.finish();
    }
}
