/*
 * Shows the fan timer length for the slider's current stop by looking up minutes in
 * ThermostatFragment.fanTimerMinutes, so index 5 shows 120.
 */
package com.norterix.qmote.fragment;

import android.widget.TextView;

class SlideTextListener implements RangeSliderView.OnSlideListener {
    private final ThermostatFragment fragment;
    final TextView maxText;

    SlideTextListener(ThermostatFragment fragment, TextView maxText) {
        this.fragment = fragment;
        this.maxText = maxText;
    }
    @Override
    public void onIndexChanged(int index) {
        maxText.setText(Integer.toString(ThermostatFragment.fanTimerMinutes[index]));
    }
}
