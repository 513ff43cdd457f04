/*
 * Turns a click on any view it is attached to into the about activity's back-press handling.
 */
package com.norterix.qmote.activity;

import android.view.View;

class AboutBackListener implements View.OnClickListener {
    final AboutActivity activity;

    AboutBackListener(AboutActivity host) {
        activity = host;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
