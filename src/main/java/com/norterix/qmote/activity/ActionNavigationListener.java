/*
 * Toolbar navigation handler for ActionActivity; a tap goes through the activity's own back
 * handling rather than closing it directly.
 */
package com.norterix.qmote.activity;

import android.view.View;

/**
 * The click listener which goes back.
 */
class ActionNavigationListener implements View.OnClickListener {
    final ActionActivity activity;

    ActionNavigationListener(ActionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Same path as the system back key, so overrides there apply.
        activity.onBackPressed();
    }
}
