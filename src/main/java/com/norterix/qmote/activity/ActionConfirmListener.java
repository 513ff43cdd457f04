/*
 * Positive-button handler that removes the action given at construction from ActionActivity, then
 * closes the dialog.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.model.Action;

class ActionConfirmListener implements MessageDialog.PositiveListener {
    final ActionActivity activity;
    final Action action;

    ActionConfirmListener(final ActionActivity activity, final Action action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        // Each dialog gets its own listener, so it removes the action it was created for.
        activity.removeAction(action);
        dialog.dismiss();
    }
}
