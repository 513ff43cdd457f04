/*
 * Hides the navigation-method button while its switch is checked and shows it again when
 * unchecked. GONE also removes the button's space from the layout.
 */
package com.norterix.qmote.activity;

import android.view.View;
import android.widget.CompoundButton;

class NavigationMethodToggleListener implements CompoundButton.OnCheckedChangeListener {
    final ActionSetActivity activity;

    NavigationMethodToggleListener(ActionSetActivity host) {
        activity = host;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            activity.navigationMethodButton.setVisibility(View.GONE);
        } else {
            activity.navigationMethodButton.setVisibility(View.VISIBLE);
        }
    }
}
