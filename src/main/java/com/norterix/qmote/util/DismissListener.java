/*
 * Positive-button listener for MessageDialog that only dismisses the dialog it is given.
 */
package com.norterix.qmote.util;

import com.norterix.qmote.fragment.MessageDialog;

final class DismissListener implements MessageDialog.PositiveListener {
    @Override
    public void onClick(MessageDialog dialog) {
        dialog.dismiss();
    }
}
