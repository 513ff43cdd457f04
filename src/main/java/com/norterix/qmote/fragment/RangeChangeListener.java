/*
 * Keeps the minimum and maximum labels in step with the heat-cool range seek bar, logging each new
 * pair and converting it according to the unit toggle's current state.
 */
package com.norterix.qmote.fragment;

import android.widget.TextView;
import android.widget.ToggleButton;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.norterix.qmote.util.Logger;

class RangeChangeListener implements OnRangeSeekbarChangeListener {
    private final ThermostatFragment fragment;
    private final ToggleButton tempToggle;
    final TextView minText;
    private final TextView maxText;

    RangeChangeListener(ThermostatFragment fragment, ToggleButton tempToggle, TextView minText, TextView maxText) {
        this.fragment = fragment;
        this.tempToggle = tempToggle;
        this.minText = minText;
        this.maxText = maxText;
    }

    @Override
    public void valueChanged(Number minValue, Number maxValue) {
        Logger.logDebug(ThermostatFragment.TAG, "min: " + minValue + "/ max: " + maxValue);
        // In Fahrenheit the bar already spans real degrees, 50 to 90. In Celsius its 0 to 46
        // values are half-degree steps from 9, so 23 and 30 become 20.5 and 24.0.
        if (tempToggle.isChecked()) {
            minText.setText(minValue.toString());
            maxText.setText(maxValue.toString());
        } else {
            minText.setText(String.valueOf(((minValue.intValue()*0.5) + 9)));
            maxText.setText(String.valueOf(((maxValue.intValue() * 0.5) + 9)));
        }
    }
}
