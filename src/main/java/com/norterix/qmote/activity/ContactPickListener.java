/*
 * Fills the name and contact fields of ActionSetActivity from the contact row tapped in a
 * cursor-backed list.
 */
package com.norterix.qmote.activity;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.norterix.qmote.adapter.ContactCursorAdapter;

class ContactPickListener implements AdapterView.OnItemClickListener {
    final ActionSetActivity activity;

    ContactPickListener(final ActionSetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Cursor cursor = ((ContactCursorAdapter) adapterView.getAdapter()).getCursor();
        // The cursor belongs to the adapter, and it is moved to the tapped row before any column
        // is read.
        cursor.moveToPosition(position);
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        activity.nameInput.setText(name);
        // The data1 column is taken as the number, and its spaces are stripped, so "12 34" becomes
        // "1234".
        String number = cursor.getString(cursor.getColumnIndex("data1"));
        if (!TextUtils.isEmpty(number))
            activity.contactInput.setText(number.replace(" ", ""));
        else {
            // With an empty data1, function types 7 and 6 read the same column as an email,
            // writing an empty string for null; other types leave the contact field as it was.
            if (activity.functionType == 7 || activity.functionType == 6) {
                String email = cursor.getString(cursor.getColumnIndex("data1"));
                activity.contactInput.setText(email == null ? "" : email.replace(" ", ""));
            }
        }
    }
}
