package com.norterix.qmote.activity;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

/**
 * The floating menu listener used by this activity. It dims the frame behind an expanded menu.
 */
class FloatingMenuListener implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
    final MainActivity activity;

    FloatingMenuListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMenuExpanded() {
        // 0x99 is 153 of 255, about 60% opacity, dimming what lies behind the menu.
        activity.floatingMenuFrame.getBackground().setAlpha(0x99);
        activity.floatingMenuFrame.setOnTouchListener(new FloatingMenuTouchListener(this));
    }

    @Override
    public void onMenuCollapsed() {
        activity.floatingMenuFrame.getBackground().setAlpha(0);
        // Removing the listener stops taps on the frame from closing the menu.
        activity.floatingMenuFrame.setOnTouchListener(null);
    }
}
