/*
 * Turns two-finger pinches on the preview into zoom steps, keeping the gesture state in the
 * activity's mode, touchStartX/Y and pinchStartDistance fields. A second finger down records the
 * starting spacing and enters mode 2 if the fingers are more than 10 px apart. Returning false
 * leaves each event unconsumed, so the view's click listener still sees taps.
 */
package com.norterix.qmote.camera;

import android.view.MotionEvent;
import android.view.View;

class TouchZoomListener implements View.OnTouchListener {

    final CameraActivity cameraActivity;

    TouchZoomListener(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                cameraActivity.touchStartX = event.getX();
                cameraActivity.touchStartY = event.getY();

                cameraActivity.mode = 1;
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {

                // Lifting any finger ends the pinch until a new second finger comes down.
                cameraActivity.mode = 1;
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {

                cameraActivity.pinchStartDistance = cameraActivity.getFingerSpacing(event);
                if (cameraActivity.getFingerSpacing(event) > 10) {
                    cameraActivity.mode = 2;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (cameraActivity.mode == 1) {

                } else if (cameraActivity.mode == 2) {
                    float fingerSpacing = cameraActivity.getFingerSpacing(event);
                    if (fingerSpacing > 10f) {
                        // The step is the change relative to the starting spacing, truncated
                        // toward zero. Going from 200 to 500 px gives 1.5, a step of 1. Going from
                        // 200 to 100 gives -0.5, multiplied by 10 to a step of -5. The start
                        // spacing is not updated, so every move event adds the step again.
                        float scale =
                                (fingerSpacing - cameraActivity.pinchStartDistance) /
                                        cameraActivity.pinchStartDistance;
                        if (scale < 0) {
                            scale = scale * 10;
                        }
                        cameraActivity.zoom((int) scale);
                    }
                }

                break;
            }
        }

        return false;
    }
}
