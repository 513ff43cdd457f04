/*
 * Turns a click on the attached view into the cloud activity's back-press handling.
 */
package com.norterix.qmote.activity;

import android.view.View;

class ToolbarBackListener implements View.OnClickListener {
    final CloudActivity activity;

    ToolbarBackListener(CloudActivity host) {
        activity = host;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
