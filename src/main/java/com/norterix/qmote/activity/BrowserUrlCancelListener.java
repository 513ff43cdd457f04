/*
 * Cancel handler of the browser URL dialog; it closes the dialog and leaves the selected activity
 * name as it was.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class BrowserUrlCancelListener implements MessageDialog.NegativeListener {
    final AppPickListener parent;

    BrowserUrlCancelListener(final AppPickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
