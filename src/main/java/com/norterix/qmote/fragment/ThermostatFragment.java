/*
 * Edits the thermostat part of an action. The user picks a device; a single thermostat then gets a
 * mode plus an optional set-point or fan timer, while a group gets home and away buttons.
 * onCreateView builds the controls and hands them to small listener classes in this package that
 * update labels and visibility. When the activity already holds an action, it also restores the
 * stored device, mode, scale and value into those controls. refreshView, shared with
 * ProgramItemClickListener, decides from the selected device which layout shows and which modes
 * the spinner offers.
 */
package com.norterix.qmote.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.norterix.qmote.R;
import com.norterix.qmote.activity.ActionSetActivity;
import com.norterix.qmote.adapter.SublineAdapter;
import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.cloud2.DeviceCache;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.DeviceEntry;
import com.norterix.qmote.model.ThermostatMode;
import com.norterix.qmote.util.LoadingDialog;
import com.norterix.qmote.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import info.hoang8f.android.segmented.SegmentedGroup;

@SuppressWarnings("unchecked")
public class ThermostatFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {
    static final String TAG = ThermostatFragment.class.getSimpleName();
    /**
     * Fan timer stops in minutes. A slider index maps to a timer value through this array, and a
     * stored timer value is matched back to its index.
     */
    static final int[] fanTimerMinutes = {0, 15, 30, 45, 60, 120, 240, 480, 960};

    /**
     * These fields are package-visible because the listener classes read and change them directly.
     */
    RelativeLayout tempLayout;
    CheckBox tempCheckBox;
    Spinner modeSpinner;
    private Button listButton;
    private SegmentedGroup structureGroup;
    private RelativeLayout thermostatLayout;
    private Button learnMoreButton;
    /**
     * Shared with ConnectionCheckListener and SyncResultCallback, which show and dismiss it around
     * device discovery.
     */
    LoadingDialog loadingDialog;
    /**
     * The selected device, null until one is restored from the action or picked in the dialog;
     * refreshView must only run once this is set.
     */
    DeviceEntry thermostat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Action action = ((ActionSetActivity) getActivity()).getEditingAction();
        final CloudApiClient syncer = new CloudApiClient(getActivity(), getActivity(), 25);
        final SublineAdapter adapter = new SublineAdapter(getActivity(), 6);
        View rootView = inflater.inflate(R.layout.fragment_nest, container, false);
        listButton = (Button) rootView.findViewById(R.id.btn_list);
        structureGroup = (SegmentedGroup) rootView.findViewById(R.id.layout_structure);
        learnMoreButton = (Button) rootView.findViewById(R.id.txt_learn);
        learnMoreButton.setOnClickListener(new LearnMoreClickListener(this));
        thermostatLayout = (RelativeLayout) rootView.findViewById(R.id.layout_thermostat);
        tempLayout = (RelativeLayout) rootView.findViewById(R.id.layout_temp);
        modeSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        tempCheckBox = (CheckBox) rootView.findViewById(R.id.check_temp);
        TextView minText = (TextView) rootView.findViewById(R.id.txt_left);
        final TextView maxText = (TextView) rootView.findViewById(R.id.txt_right);
        final SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.seekbar);
        final CrystalRangeSeekbar rangeSeekbar = (CrystalRangeSeekbar) rootView.findViewById(R.id.range_seekbar);
        final RelativeLayout sliderContainer = (RelativeLayout) rootView.findViewById(R.id.seekbar_fan);
        final ToggleButton tempToggle = (ToggleButton) rootView.findViewById(R.id.toggle_temp);
        // The picker listener holds the API client and adapter, which ConnectionCheckListener and
        // SyncResultCallback reach through it.
        listButton.setOnClickListener(new ModeDialogClickListener(this, syncer, adapter));

        // The fan slider is built here and not inflated; ModeSelectedListener adds it into
        // sliderContainer only while fan mode is selected.
        final RangeSliderView fanSlider = new RangeSliderView(getActivity());
        fanSlider.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 100));
        fanSlider.setEmptyColor(getResources().getColor(R.color.gray_light));
        fanSlider.setFilledColor(getResources().getColor(R.color.blue_light));
        fanSlider.setOnSlideListener(new SlideTextListener(this, maxText));
        // minText, maxText and tempToggle are shared by several listeners below, so whichever
        // control changed last decides what the labels show.
        modeSpinner.setOnItemSelectedListener(new ModeSelectedListener(this, seekBar, rangeSeekbar, sliderContainer, tempToggle, minText, maxText, fanSlider));
        tempCheckBox.setOnCheckedChangeListener(new TempCheckListener(this));
        seekBar.setOnSeekBarChangeListener(new BarProgressListener(this, tempToggle, maxText));
        // Like the start values set further down, this gap setting takes effect when apply() runs
        // at the end of this method.
        rangeSeekbar.setGap(3);
        rangeSeekbar.setOnRangeSeekbarChangeListener(new RangeChangeListener(this, tempToggle, minText, maxText));
        tempToggle.setOnCheckedChangeListener(new UnitToggleListener(this, seekBar, maxText, rangeSeekbar, minText));

        // A null action means a new one is being created, so the controls keep their layout
        // defaults and no device is selected.
        if (action != null) {
            ThermostatMode settings = (ThermostatMode) action.getExtra();
            int i = 0;
            for (DeviceEntry each : DeviceCache.getInstance().getDevices()) {
                // The counter i is the device's position in the cache. It is passed as the
                // sub-function code, the same way ProgramItemClickListener passes a row position.
                if (each.deviceId.equals(settings.getId())) {
                    ((ActionSetActivity) getActivity()).setSubFunctionCode(i);
                    thermostat = each;
                    // This must run before the mode lookup below, because it fills the spinner
                    // adapter that the lookup searches.
                    refreshView();

                    // Groups use the home/away buttons. Any mode other than "home"
                    // checks away.
                    if (thermostat.isGroup) {
                        if (settings.getMode().equals("home")) {
                            ((RadioButton) rootView.findViewById(R.id.home)).setChecked(true);
                        } else {
                            ((RadioButton) rootView.findViewById(R.id.away)).setChecked(true);
                        }
                    } else {
                        // Selects the row whose text equals the stored mode, which lets
                        // ModeSelectedListener lay out the matching controls; an unknown mode
                        // leaves the selection unchanged.
                        for (int j=0; j<modeSpinner.getAdapter().getCount(); j++) {
                            if (((String)modeSpinner.getAdapter().getItem(j)).equals(settings.getMode())) {
                                modeSpinner.setSelection(j);
                            }
                        }
                        // Scale 0 means no set-point was stored; 1 is Celsius and 2 Fahrenheit.
                        // Any nonzero scale ticks the checkbox, so TempCheckListener shows the
                        // section.
                        if (settings.getScale() != 0) {
                            tempCheckBox.setChecked(true);
                            if (settings.getScale() == 2) {     // Fahrenheit
                                // Checking the toggle runs UnitToggleListener, which switches both
                                // bars to their Fahrenheit ranges before the stored values are
                                // applied below.
                                tempToggle.setChecked(true);
                            }
                            switch (settings.getMode()) {
                                case "heat-cool":
                                    // The value is stored as "min-max". For example, Celsius
                                    // "20.5-24" becomes range steps (20.5-9)*2 = 23 and (24-9)*2 =
                                    // 30, while Fahrenheit values are used as they are.
                                    String[] temp = settings.getTemperature().split("-");
                                    if (settings.getScale() == 1) { // Celsius
                                        rangeSeekbar.setMinStartValue(((Float.valueOf(temp[0])-9)*2));
                                        rangeSeekbar.setMaxStartValue(((Float.valueOf(temp[1])-9)*2));
                                    } else {
                                        rangeSeekbar.setMinStartValue(Integer.valueOf(temp[0]));
                                        rangeSeekbar.setMaxStartValue(Integer.valueOf(temp[1]));
                                    }
                                    break;
                                case "heat":
                                case "cool":
                                    if (settings.getScale() == 1) { // Celsius
                                        // This is the inverse of the label mapping: Celsius "21.5"
                                        // gives progress (21.5-9)*2 = 25, and Fahrenheit "72"
                                        // gives 72-50 = 22.
                                        seekBar.setProgress((int)((Float.valueOf(settings.getTemperature())-9)*2));
                                    } else {
                                        seekBar.setProgress((Integer.valueOf(settings.getTemperature())-50));
                                    }
                                    break;
                            }
                        } else if (settings.getMode().equals("fan")) {
                            // For fan mode the temperature field holds the timer minutes, so "45"
                            // matches index 3. A value that is not in the array leaves the slider
                            // at its default index.
                            for (int m = 0; m < fanTimerMinutes.length; m++) {
                                if (Integer.valueOf(settings.getTemperature()) == fanTimerMinutes[m]) {
                                    Logger.logInfo(TAG, settings.getTemperature());
                                    fanSlider.setInitialIndex(m);
                                    break;
                                }
                            }
                        }

                    }
                    // Stops at the first device with a matching id; if none matches, no device is
                    // selected.
                    break;
                }
                i++;
            }
        }
        // Commits the gap and any start values set above to the range bar. It runs whether or not
        // an action was restored.
        rangeSeekbar.apply();
        return rootView;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    /**
     * Switches between the group and single-thermostat layouts for the current device and labels
     * the list button with its name.
     */
    final void refreshView() {
        if (thermostat.isGroup) {
            structureGroup.setVisibility(View.VISIBLE);
            learnMoreButton.setVisibility(View.VISIBLE);
            thermostatLayout.setVisibility(View.GONE);
        } else {
            structureGroup.setVisibility(View.GONE);
            learnMoreButton.setVisibility(View.GONE);
            thermostatLayout.setVisibility(View.VISIBLE);
            // For a single thermostat the checkbox and temperature section start hidden, and
            // ModeSelectedListener reveals them when a mode that uses them is selected.
            tempCheckBox.setVisibility(View.GONE);
            tempLayout.setVisibility(View.GONE);
            try {
                // The device's actionSupport field is parsed as JSON holding a "mode" array and a boolean
                // "fan_timer_duration".
                JSONObject hardware = new JSONObject(thermostat.actionSupport);
                JSONArray modes = hardware.getJSONArray("mode");
                String[] targets;
                // When the device supports a fan timer, one extra slot after the reported modes
                // holds "fan", so heat and cool become heat, cool, fan.
                if (hardware.getBoolean("fan_timer_duration")) {
                    targets = new String[modes.length() + 1];
                    targets[targets.length-1] = "fan";  // attach an extra fan mode
                } else {
                    targets = new String[modes.length()];
                }
                for (int i=0; i < modes.length(); i++) {
                    targets[i] = (String) modes.get(i);
                }
                // A new adapter replaces the spinner's choices on every refresh, so switching
                // devices drops modes that the new device does not report.
                modeSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, targets));
            } catch (JSONException e) {
                Logger.logError(TAG, e.toString());
            }
        }
        listButton.setText(thermostat.name);
    }
}
