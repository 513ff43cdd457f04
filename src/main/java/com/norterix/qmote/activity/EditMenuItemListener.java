/*
 * Toolbar menu handler for the edit screen. It opens the delete dialog no matter which item was
 * clicked.
 */
package com.norterix.qmote.activity;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

class EditMenuItemListener implements Toolbar.OnMenuItemClickListener {
    final EditActivity activity;

    EditMenuItemListener(EditActivity a) {
        activity = a;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        activity.showDeleteDialog();
        // Returning true marks the click as handled for every item.
        return true;
    }
}
