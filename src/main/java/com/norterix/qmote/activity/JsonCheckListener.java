/*
 * Keeps the JSON option off while a body-less HTTP method is selected on the action detail
 * fragment.
 */
package com.norterix.qmote.activity;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;

class JsonCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ActionSetActivity.ActionDetailFragment fragment;

    JsonCheckListener(ActionSetActivity.ActionDetailFragment detailFragment) {
        fragment = detailFragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // When JSON is checked with GET or DELETE selected, a toast explains and the box is
        // unchecked again. That uncheck fires this listener with false, which does nothing.
        if (isChecked && (fragment.httpGet.isChecked() || fragment.httpDelete.isChecked())) {
            Logger.showToast(fragment.getActivity(),
                    Toast.LENGTH_SHORT, R.string.caution_c_no_json);
            fragment.jsonCheckBox.setChecked(false);
        }
    }
}
