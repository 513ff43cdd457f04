/*
 * Click listener on the select-function screen that behaves exactly like pressing the system back
 * button.
 */
package com.norterix.qmote.activity;

import android.view.View;

class SelectFunctionBackListener implements View.OnClickListener {

    final SelectFunctionActivity activity;

    SelectFunctionBackListener(SelectFunctionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
