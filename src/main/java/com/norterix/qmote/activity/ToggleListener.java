/*
 * Writes the feature on or off command to the device whenever the switch changes state.
 */
package com.norterix.qmote.activity;

import android.widget.CompoundButton;

import com.norterix.qmote.util.Commands;

class ToggleListener implements CompoundButton.OnCheckedChangeListener {
    final EditActivity activity;

    ToggleListener(EditActivity a) {
        activity = a;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The result of writeCommand is not checked, so the switch keeps its new position even if
        // the write fails.
        if (isChecked) {
            activity.writeCommand(Commands.FEATURE_ON);
        } else {
            activity.writeCommand(Commands.FEATURE_OFF);
        }
    }
}
