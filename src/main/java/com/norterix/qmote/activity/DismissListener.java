package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

/**
 * A positive-button listener which just dismisses the dialog without any extra action.
 */
class DismissListener implements MessageDialog.PositiveListener {
    final MainActivity activity;

    DismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
