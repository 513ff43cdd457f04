/*
 * Click handler for the back control of WebActivity.
 */
package com.norterix.qmote.activity;

import android.view.View;

import com.norterix.qmote.R;

/**
 * Closes the web activity with the back transition
 */
class WebBackClickListener implements View.OnClickListener {
    final WebActivity activity;

    WebBackClickListener(final WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
        // Comes right after finish so the back enter and exit animations replace the default
        // transition.
        activity.overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
    }
}
