/*
 * Click handler that sends a view click to the edit activity's back-press handling.
 */
package com.norterix.qmote.activity;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final EditActivity activity;

    BackClickListener(EditActivity a) {
        activity = a;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
