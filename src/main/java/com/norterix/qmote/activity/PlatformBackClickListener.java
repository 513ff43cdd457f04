/*
 * Routes a view click to the platform activity's back handling, the same as pressing the system
 * back key.
 */
package com.norterix.qmote.activity;

import android.view.View;

class PlatformBackClickListener implements View.OnClickListener {
    final PlatformActivity activity;

    PlatformBackClickListener(PlatformActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
