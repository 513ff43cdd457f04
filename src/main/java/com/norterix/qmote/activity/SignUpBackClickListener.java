/*
 * Back-button click handler for SignUpActivity that acts like the system back key by calling
 * onBackPressed.
 */
package com.norterix.qmote.activity;

import android.view.View;

class SignUpBackClickListener implements View.OnClickListener {
    final SignUpActivity activity;

    SignUpBackClickListener(final SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
