package com.norterix.qmote.fragment;

import android.widget.TextView;
import android.widget.ToggleButton;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.norterix.qmote.util.Logger;

class RangeChangeListener implements OnRangeSeekbarChangeListener {
    private final ThermostatFragment fragment;
    private final ToggleButton tempToggle;
    final TextView tempText;
    private final TextView tempText2;

    RangeChangeListener(ThermostatFragment fragment, ToggleButton tempToggle, TextView tempText, TextView tempText2) {
        this.fragment = fragment;
        this.tempToggle = tempToggle;
        this.tempText = tempText;
        this.tempText2 = tempText2;
    }

    @Override
    public void valueChanged(Number minValue, Number maxValue) {
        // Logs every change, including changes made while dragging.
        Logger.logDebug(ThermostatFragment.TAG, "min: " + minValue + "/ max: " + maxValue);
        if (tempToggle.isChecked()) {
            tempText.setText(minValue.toString());
            tempText2.setText(maxValue.toString());
        } else {
            // Celsius values are half-degree steps from 9. For example, 0 shows 9.0 and 46 shows
            // 32.0.
            tempText.setText(String.valueOf(((minValue.intValue()*0.5) + 9)));
            tempText2.setText(String.valueOf(((maxValue.intValue() * 0.5) + 9)));
        }
    }
}
