/*
 * Turns a click on the attached view into the action set activity's back-press handling.
 */
package com.norterix.qmote.activity;

import android.view.View;

class ActionSetBackListener implements View.OnClickListener {
    final ActionSetActivity activity;

    ActionSetBackListener(ActionSetActivity host) {
        activity = host;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
