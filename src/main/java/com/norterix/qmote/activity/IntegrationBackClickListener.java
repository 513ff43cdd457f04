/*
 * Click handler that sends a view click to the integration activity's back-press handling.
 */
package com.norterix.qmote.activity;

import android.view.View;

class IntegrationBackClickListener implements View.OnClickListener {
    final IntegrationActivity activity;

    IntegrationBackClickListener(IntegrationActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
