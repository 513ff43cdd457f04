/*
 * Long-pressing a parameter row opens a delete confirmation. OK removes that row through
 * ParamDeletePositiveListener, and Cancel just closes the dialog.
 */
package com.norterix.qmote.activity;

import android.view.View;
import android.widget.AdapterView;

import com.norterix.qmote.R;
import com.norterix.qmote.fragment.MessageDialog;

class ParamLongClickListener implements AdapterView.OnItemLongClickListener {
    final ActionSetActivity.ActionDetailFragment fragment;

    ParamLongClickListener(ActionSetActivity.ActionDetailFragment detailFragment) {
        fragment = detailFragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        MessageDialog msgDel = new MessageDialog(fragment.getContext());
        msgDel.setTitle(R.string.edit_delete);
        msgDel.setMessage(R.string.action_delete_map);
        msgDel.setPositiveButton(R.string.dialog_ok,
                new ParamDeletePositiveListener(this, position))
                .setNegativeButton(R.string.dialog_cancel,
                        new ParamDeleteCancelListener(this)).show();
        // Returning false reports the long click as not consumed, so the list may also deliver a
        // normal item click for the same press.
        return false;
    }
}
