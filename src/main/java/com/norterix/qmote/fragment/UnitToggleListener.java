/*
 * Switches both temperature controls between Fahrenheit and Celsius when the unit toggle changes,
 * resetting their ranges and rewriting the labels of whichever control is visible. Positions are
 * not converted between units: each control keeps its raw value, limited by the new range, and its
 * label shows that value under the new mapping.
 */
package com.norterix.qmote.fragment;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

class UnitToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final ThermostatFragment fragment;
    final SeekBar seekBar;
    private final TextView maxText;
    private final CrystalRangeSeekbar rangeSeekbar;
    private final TextView minText;

    UnitToggleListener(ThermostatFragment fragment, SeekBar seekBar, TextView maxText, CrystalRangeSeekbar rangeSeekbar, TextView minText) {
        this.fragment = fragment;
        this.seekBar = seekBar;
        this.maxText = maxText;
        this.rangeSeekbar = rangeSeekbar;
        this.minText = minText;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {    // Fahrenheit 50-90 for Seekbar / 50-90 for range seekbar
            seekBar.setMax(40);
            // Labels are rewritten only for a visible control, because maxText is shared and may
            // currently belong to another mode.
            if (seekBar.getVisibility() == View.VISIBLE) {
                maxText.setText(String.valueOf(seekBar.getProgress()+50));
            }
            // The range bar then holds real Fahrenheit degrees, so its labels need no arithmetic.
            rangeSeekbar.setMaxValue(90.0f);
            rangeSeekbar.setMinValue(50.0f);
            if (rangeSeekbar.getVisibility() == View.VISIBLE) {
                minText.setText(rangeSeekbar.getSelectedMinValue().toString());
                maxText.setText(rangeSeekbar.getSelectedMaxValue().toString());
            }
        } else {            // Celsius  9-32 in half degrees for Seekbar / range seekbar
            // These are half-degree steps from 9, so progress 22 shows 20.0.
            seekBar.setMax(46);
            if (seekBar.getVisibility() == View.VISIBLE) {
                maxText.setText(String.valueOf((seekBar.getProgress() * 0.5)+ 9));
            }
            // The range bar's 0 to 46 steps follow the same half-degree mapping as the single bar.
            rangeSeekbar.setMaxValue(46.0f);
            rangeSeekbar.setMinValue(0.0f);
            if (rangeSeekbar.getVisibility() == View.VISIBLE) {
                minText.setText(String.valueOf(((rangeSeekbar.getSelectedMinValue().intValue() * 0.5) + 9)));
                maxText.setText(String.valueOf(((rangeSeekbar.getSelectedMaxValue().intValue() * 0.5) + 9)));
            }
        }
    }
}
