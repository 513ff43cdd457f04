/*
 * Long-pressing a WeMo row asks for delete confirmation. OK removes that row from the activity's
 * WeMo adapter through WemoDeletePositiveListener, and Cancel just closes the dialog.
 */
package com.norterix.qmote.activity;

import android.view.View;
import android.widget.AdapterView;

import com.norterix.qmote.R;
import com.norterix.qmote.fragment.MessageDialog;

class WemoDeleteLongClickListener implements AdapterView.OnItemLongClickListener {
    final ActionSetActivity activity;

    WemoDeleteLongClickListener(ActionSetActivity host) {
        activity = host;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        MessageDialog msgDel = new MessageDialog(activity.mContext);
        msgDel.setTitle(R.string.edit_delete);
        msgDel.setMessage(R.string.action_delete_wemo);
        msgDel.setPositiveButton(R.string.dialog_ok,
                new WemoDeletePositiveListener(this, position))
                .setNegativeButton(R.string.dialog_cancel, new WemoDeleteCancelListener(this)).show();
        // Returning true consumes the long press, so no normal item click follows it.
        return true;
    }
}
