/*
 * Hides the focus indicator after a tap; INVISIBLE keeps the view's layout space, whereas GONE
 * would not.
 */
package com.norterix.qmote.camera;

import android.view.View;

class HideFocusRunnable implements Runnable {
    final TapFocusListener owner;

    HideFocusRunnable(TapFocusListener owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        owner.activity.focusIndex.setVisibility(View.INVISIBLE);
    }
}
