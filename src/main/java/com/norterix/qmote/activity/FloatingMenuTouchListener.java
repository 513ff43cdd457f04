package com.norterix.qmote.activity;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener on the dimmed frame which closes the floating actions menu.
 */
class FloatingMenuTouchListener implements View.OnTouchListener {
    final FloatingMenuListener parent;

    FloatingMenuTouchListener(FloatingMenuListener floatingMenuListener) {
        parent = floatingMenuListener;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        parent.activity.fabMenu.collapse();
        // Returning true consumes each touch so it never reaches views under the dimmed frame.
        return true;
    }
}
