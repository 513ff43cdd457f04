/*
 * One-shot pre-draw hook that, after the slider is laid out, stores its real height and rebuilds
 * its layout from it.
 */
package com.norterix.qmote.fragment;

import android.view.ViewTreeObserver;

class RangeSliderPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final RangeSliderView slider;

    RangeSliderPreDrawListener(RangeSliderView slider) {
        this.slider = slider;
    }

    public boolean onPreDraw() {
        // Removed first so it runs only before the first draw; returning true lets that draw go
        // ahead.
        this.slider.getViewTreeObserver().removeOnPreDrawListener(this);
        this.slider.setLayoutHeight(this.slider.getHeight());
        this.slider.refreshLayout();
        return true;
    }
}
