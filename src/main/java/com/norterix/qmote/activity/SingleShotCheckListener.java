/*
 * Keeps the single-shot checkbox checked: any change, including unchecking, sets it back to true.
 * Setting a box that is already checked fires no further change, so this does not loop.
 */
package com.norterix.qmote.activity;

import android.widget.CompoundButton;

class SingleShotCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ActionSetActivity activity;

    SingleShotCheckListener(ActionSetActivity host) {
        activity = host;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.singleShotCheckbox.setChecked(true);
    }
}
