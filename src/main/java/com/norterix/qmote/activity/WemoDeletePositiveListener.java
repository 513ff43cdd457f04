/*
 * Removes the WeMo entry at the position captured when the long-press dialog was built. It then
 * redraws the list and closes the dialog.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class WemoDeletePositiveListener implements MessageDialog.PositiveListener {
    final WemoDeleteLongClickListener parent;
    final int position;

    WemoDeletePositiveListener(WemoDeleteLongClickListener owner, int index) {
        parent = owner;
        position = index;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        parent.activity.wemoAdapter.removeItem(position);
        parent.activity.wemoAdapter.notifyDataSetChanged();
        dialog.dismiss();
    }
}
