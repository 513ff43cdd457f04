package com.norterix.qmote.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * Handles a choice in a list dialog by writing the picked string, with all spaces removed, into
 * the contact field and then dismissing the dialog.
 */
class ActionSetItemClickListener implements AdapterView.OnItemClickListener {
    final com.norterix.qmote.fragment.MessageDialog dialog;
    final String[] items;
    final ActionSetActivity activity;

    ActionSetItemClickListener(ActionSetActivity activity, String[] items, com.norterix.qmote.fragment.MessageDialog dialog) {
        this.activity = activity;
        this.items = items;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Every branch does the same thing. For example, an item "12 34 56" becomes "123456" in
        // the contact field.
        switch (position) {
            case 0:
                this.activity.contactInput.setText(this.items[position].replace(" ", ""));
                break;
            case 1:
                this.activity.contactInput.setText(this.items[position].replace(" ", ""));
                break;
            default:
                this.activity.contactInput.setText(this.items[position].replace(" ", ""));
                break;
        }
        // The dialog closes only after the field has been set, whichever row was tapped.
        this.dialog.dismiss();
    }
}
