/*
 * On a tap, asks the activity to focus at the last recorded touch point and moves the focus
 * indicator there. The indicator shrinks from 2x to 1.5x about its centre over 300 ms, and
 * HideFocusRunnable hides it after the same 300 ms.
 */
package com.norterix.qmote.camera;

import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

class TapFocusListener implements View.OnClickListener {
    final CameraActivity activity;

    TapFocusListener(CameraActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        // A focus failure is only printed, so the indicator still appears.
        try {
            activity.focusAt((int) activity.touchStartX, (int) activity.touchStartY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(activity.focusIndex.getLayoutParams());
        // Places the indicator's top-left corner 60 pixels left of and above the touch. A touch at
        // (200, 300) gives a left margin of 140 and a top margin of 240.
        params.setMargins((int) activity.touchStartX - 60, (int) activity.touchStartY - 60, 0, 0);
        activity.focusIndex.setLayoutParams(params);
        activity.focusIndex.setVisibility(View.VISIBLE);
        ScaleAnimation scaleAnimation = new ScaleAnimation(2.0f, 1.5f, 2.0f, 1.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        activity.focusIndex.startAnimation(scaleAnimation);
        activity.handler.postDelayed(new HideFocusRunnable(this), 300);
    }
}
