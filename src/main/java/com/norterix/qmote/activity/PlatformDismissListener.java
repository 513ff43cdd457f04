/*
 * Closes a platform activity dialog from its negative button without changing any activity state,
 * the same as PlatformCancelListener.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class PlatformDismissListener implements MessageDialog.NegativeListener {
    final PlatformActivity activity;

    PlatformDismissListener(PlatformActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
