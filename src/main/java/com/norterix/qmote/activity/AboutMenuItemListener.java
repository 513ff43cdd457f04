/*
 * Handles clicks on the About screen's toolbar menu. Each click is logged, and only the log item
 * does anything: it asks the hosting activity to show the app log.
 */
package com.norterix.qmote.activity;

import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;

class AboutMenuItemListener implements Toolbar.OnMenuItemClickListener {
    final AboutActivity activity;

    AboutMenuItemListener(AboutActivity host) {
        activity = host;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Logger.debug("AboutActivity", "menu item click");

        switch (menuItem.getItemId()) {
            case R.id.itemQmoteLog:
                Log.e("AboutActivity", "menu item - log - click");
                activity.showQmoteLog();
                break;
        }
        // Returns false for every item, including the log item that was just handled.
        return false;
    }
}
