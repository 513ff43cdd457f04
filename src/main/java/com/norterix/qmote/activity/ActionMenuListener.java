/*
 * Routes toolbar taps in ActionActivity: add opens SelectClickActivity for the current address,
 * and edit opens the current action either through the cloud or in the action editor.
 */
package com.norterix.qmote.activity;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.norterix.qmote.R;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.util.Logger;

/**
 * Define listeners for action menu in action activity
 */
class ActionMenuListener implements Toolbar.OnMenuItemClickListener {
    final ActionActivity activity;

    ActionMenuListener(final ActionActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.btn_addAction:
                Logger.logDebug("ActionActivity", "add action");
                Intent intent = new Intent(activity, SelectClickActivity.class);
                intent.putExtra("key_address", activity.address);
                activity.startActivity(intent);
                // Follows startActivity to replace the default transition with the app's change
                // animations.
                activity.overridePendingTransition(R.transition.activity_change_enter, R.transition.activity_change_exit);
                break;

            case R.id.btn_editAction:
                Logger.logDebug("ActionActivity", "edit action");
                // The action is the one at the adapter's current position in the activity's action
                // list.
                Action action = activity.actions.getAction(activity.actionAdapter.getCurrentPosition());
                if (action.isToggleable()) {
                    // Edit ignores actions that are not toggleable; function code 14 goes through
                    // runCloudAction, and any other toggleable function opens the editor directly.
                    if (action.getFunction() == 14)
                        activity.runCloudAction(action);
                    else
                        activity.openActionSet(action);
                }
                break;

            default:
                break;
        }
        // True comes back for every item, unknown ones included, so each tap counts as handled.
        return true;
    }
}
