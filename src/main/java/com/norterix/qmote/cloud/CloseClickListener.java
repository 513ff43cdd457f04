/*
 * Closes the web activity from its toolbar's navigation button and applies the back-transition
 * animations. Calling overridePendingTransition right after finish makes them apply to this exit.
 */
package com.norterix.qmote.cloud;

import android.view.View;

import com.norterix.qmote.R;

class CloseClickListener implements View.OnClickListener {
    final CloudWebActivity activity;

    CloseClickListener(CloudWebActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        activity.finish();
        activity.overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
    }
}
