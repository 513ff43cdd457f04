/*
 * Shows or hides the temperature settings section as the opt-in checkbox changes.
 * ModeSelectedListener restores the same visibility from the checkbox state when heat, cool or
 * heat-cool is picked.
 */
package com.norterix.qmote.fragment;

import android.view.View;
import android.widget.CompoundButton;

class TempCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final ThermostatFragment fragment;

    TempCheckListener(ThermostatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            fragment.tempLayout.setVisibility(View.VISIBLE);
        } else {
            fragment.tempLayout.setVisibility(View.GONE);
        }
    }
}
