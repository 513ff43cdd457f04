/*
 * Handles toolbar item taps. Only itemShortcut acts, opening ShortcutConfigActivity with an empty
 * address.
 */
package com.norterix.qmote.activity;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.norterix.qmote.R;
import com.norterix.qmote.widget.ShortcutConfigActivity;

/**
 * The menu item click listener.
 */
class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    final MainActivity activity;

    MenuItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemShortcut:
                activity.startActivityWithAddress(activity, ShortcutConfigActivity.class, "");
                break;
        }
        // Returns true for every item, so items that match no case are also reported as handled.
        return true;
    }
}
