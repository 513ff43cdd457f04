/*
 * Animator listener that sets the slider's animationValue back to 0 when its animation ends;
 * start, cancel and repeat events do nothing.
 */
package com.norterix.qmote.fragment;

import android.animation.Animator;

class RangeSliderAnimatorListener implements Animator.AnimatorListener {
    final RangeSliderView slider;

    RangeSliderAnimatorListener(RangeSliderView slider) {
        this.slider = slider;
    }

    public void onAnimationStart(Animator animation) {
    }

    public void onAnimationEnd(Animator animation) {
        // Cancelling an Animator calls onAnimationEnd after onAnimationCancel, so a cancel also
        // resets the value.
        this.slider.animationValue = 0.0f;
    }

    public void onAnimationCancel(Animator animation) {
    }

    public void onAnimationRepeat(Animator animation) {
    }
}
