/*
 * Validates one key/value parameter from the add-parameter dialog. If both are filled, it appends
 * them to the fragment's parameter adapter and closes the dialog. Otherwise it shows a blank-field
 * toast and leaves the dialog open for correction.
 */
package com.norterix.qmote.activity;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

class AddParamSaveListener implements MessageDialog.PositiveListener {
    final AddParamClickListener parent;

    AddParamSaveListener(AddParamClickListener owner) {
        parent = owner;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        EditText setKey = (EditText) dialog.findViewById(R.id.set_key);
        EditText setValue = (EditText) dialog.findViewById(R.id.set_value);
        // Both fields are trimmed, so whitespace-only input counts as blank.
        String key = setKey.getText().toString().trim();
        String value = setValue.getText().toString().trim();
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            // The pair is stored as one string joined with an equals sign, for example key token
            // and value abc give token=abc. No duplicate-key check is made.
            parent.fragment.paramAdapter.addParam(key + "=" + value);
            parent.fragment.paramAdapter.notifyDataSetChanged();
            // The soft keyboard is hidden before the dialog closes.
            Logger.setSoftInputVisible(parent.fragment.getActivity(), false);
            dialog.dismiss();
        } else {
            Logger.showToast(parent.fragment.getContext(),
                    Toast.LENGTH_SHORT, R.string.caution_c_blank_field);
        }
    }
}
