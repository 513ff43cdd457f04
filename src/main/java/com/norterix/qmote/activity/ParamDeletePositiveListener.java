/*
 * Deletes the parameter at the position captured when the long-press dialog was built. It then
 * redraws the list and closes the dialog.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.fragment.MessageDialog;

class ParamDeletePositiveListener implements MessageDialog.PositiveListener {
    final ParamLongClickListener parent;
    final int position;

    ParamDeletePositiveListener(ParamLongClickListener owner, int index) {
        parent = owner;
        position = index;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        parent.fragment.paramAdapter.removeItem(position);
        parent.fragment.paramAdapter.notifyDataSetChanged();
        dialog.dismiss();
    }
}
