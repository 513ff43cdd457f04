/*
 * Back control for the select-click screen that behaves exactly like the system back button.
 */
package com.norterix.qmote.activity;

import android.view.View;

class SelectClickBackListener implements View.OnClickListener {

    final SelectClickActivity activity;

    SelectClickBackListener(SelectClickActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
