/*
 * Turns the single-value seek bar's position into the displayed set-point text, reading the unit
 * toggle again on every change to pick the mapping.
 */
package com.norterix.qmote.fragment;

import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

class BarProgressListener implements SeekBar.OnSeekBarChangeListener {
    private final ThermostatFragment fragment;
    private final ToggleButton tempToggle;
    private final TextView maxText;

    BarProgressListener(ThermostatFragment fragment, ToggleButton tempToggle, TextView maxText) {
        this.fragment = fragment;
        this.tempToggle = tempToggle;
        this.maxText = maxText;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A checked toggle means Fahrenheit, one degree per step from 50, so progress 22 shows 72.
        // Otherwise each step is half a degree from 9, so progress 23 shows 20.5.
        if  (tempToggle.isChecked()) {
            maxText.setText(String.valueOf(progress+50));
        } else {
            maxText.setText(String.valueOf((progress * 0.5)+ 9));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
