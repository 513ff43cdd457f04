/*
 * Long-press handler for the about screen: it holds its AboutActivity and calls that activity's
 * showQmoteLog each time the view is long-pressed.
 */
package com.norterix.qmote.activity;

import android.view.View;

class AboutLongClickListener implements View.OnLongClickListener {
    final AboutActivity activity;

    AboutLongClickListener(AboutActivity host) {
        activity = host;
    }

    /**
     * A long press shows the scan-name list and consumes the press.
     */
    @Override
    public boolean onLongClick(View view) {
        activity.showQmoteLog();
        return true;
    }
}
