/*
 * Reconfigures the thermostat controls whenever a mode is chosen in the fragment's spinner. Heat
 * and cool show the single seek bar, and heat-cool shows the range seek bar with a minimum label.
 * Fan swaps a discrete timer slider into the slider container, while off and eco hide the
 * temperature section. Labels are recomputed from the current control positions and the unit
 * toggle, using the same mappings as BarProgressListener and RangeChangeListener.
 */
package com.norterix.qmote.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

class ModeSelectedListener implements AdapterView.OnItemSelectedListener {
    private final ThermostatFragment fragment;
    final SeekBar seekBar;
    final CrystalRangeSeekbar rangeSeekbar;
    private final RelativeLayout sliderContainer;
    private final ToggleButton unitToggle;
    final TextView minText;
    private final TextView maxText;
    private final RangeSliderView sliderView;

    ModeSelectedListener(ThermostatFragment fragment, SeekBar seekBar, CrystalRangeSeekbar rangeSeekbar, RelativeLayout sliderContainer, ToggleButton unitToggle, TextView minText, TextView maxText, RangeSliderView sliderView) {
        this.fragment = fragment;
        this.seekBar = seekBar;
        this.rangeSeekbar = rangeSeekbar;
        this.sliderContainer = sliderContainer;
        this.unitToggle = unitToggle;
        this.minText = minText;
        this.maxText = maxText;
        this.sliderView = sliderView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The items are the mode strings that ThermostatFragment.refreshView puts into the
        // spinner's adapter; a string not listed below changes nothing.
        switch ((String)fragment.modeSpinner.getAdapter().getItem(position)) {
            case "heat":
            case "cool":
                fragment.tempCheckBox.setVisibility(View.VISIBLE);
                // The temperature section stays visible only if the user has already opted in
                // through the checkbox.
                if (fragment.tempCheckBox.isChecked()) {
                    fragment.tempLayout.setVisibility(View.VISIBLE);
                } else {
                    fragment.tempLayout.setVisibility(View.GONE);
                }
                seekBar.setVisibility(View.VISIBLE);
                // maxText is shared with the range and fan controls, so it is rewritten from this
                // bar's own position. In Celsius, progress 30 shows 24.0.
                if  (unitToggle.isChecked()) {
                    maxText.setText(String.valueOf(seekBar.getProgress()+50));
                } else {
                    maxText.setText(String.valueOf((seekBar.getProgress() * 0.5) + 9));
                }
                rangeSeekbar.setVisibility(View.GONE);
                sliderContainer.removeAllViews();
                unitToggle.setVisibility(View.VISIBLE);
                minText.setVisibility(View.GONE);
                break;
            case "heat-cool":
                fragment.tempCheckBox.setVisibility(View.VISIBLE);
                if (fragment.tempCheckBox.isChecked()) {
                    fragment.tempLayout.setVisibility(View.VISIBLE);
                } else {
                    fragment.tempLayout.setVisibility(View.GONE);
                }
                seekBar.setVisibility(View.GONE);
                rangeSeekbar.setVisibility(View.VISIBLE);
                sliderContainer.removeAllViews();
                unitToggle.setVisibility(View.VISIBLE);
                minText.setVisibility(View.VISIBLE);
                // In Fahrenheit the range bar holds real degrees and is shown as is. In Celsius
                // its values are half-degree steps from 9, so 23 and 30 show 20.5 and 24.0.
                if (unitToggle.isChecked()) {
                    minText.setText(String.valueOf(rangeSeekbar.getSelectedMinValue()));
                    maxText.setText(String.valueOf(rangeSeekbar.getSelectedMaxValue()));
                } else {
                    minText.setText(String.valueOf((rangeSeekbar.getSelectedMinValue().intValue() * 0.5) + 9));
                    maxText.setText(String.valueOf((rangeSeekbar.getSelectedMaxValue().intValue() * 0.5)
                            + 9));
                }
                break;
            // Off and eco only hide the checkbox and temperature section, and leave the bars,
            // slider and labels as they were.
            case "off":
            case "eco":
                fragment.tempCheckBox.setVisibility(View.GONE);
                fragment.tempLayout.setVisibility(View.GONE);
                break;
            case "fan":
                fragment.tempCheckBox.setVisibility(View.GONE);
                // Fan mode shows the timer controls without the opt-in checkbox.
                fragment.tempLayout.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.GONE);
                rangeSeekbar.setVisibility(View.GONE);
                sliderContainer.removeAllViews();
                // The slider is added only after the container is cleared, so it is never added
                // while it is still attached there from an earlier fan selection.
                sliderContainer.addView(sliderView);
                // The label shows minutes; slider index 3 reads fanTimerMinutes[3], which is 45.
                maxText.setText(Integer.toString(ThermostatFragment.fanTimerMinutes[sliderView.getCurrentIndex()]));
                unitToggle.setVisibility(View.GONE);
                minText.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
