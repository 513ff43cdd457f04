/*
 * Handles toolbar taps in ActionSetActivity; the save item hands off to validateAndSave, and other
 * items do nothing.
 */
package com.norterix.qmote.activity;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;

class ActionSetMenuListener implements Toolbar.OnMenuItemClickListener {
    final ActionSetActivity activity;

    ActionSetMenuListener(final ActionSetActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.act_saveAction:
                Logger.logDebug("ActionSetActivity", "save action");
                activity.validateAndSave();
                break;

            default:
                break;
        }
        // True is returned for any item, so the toolbar treats each tap as consumed.
        return true;
    }
}
