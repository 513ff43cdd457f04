/*
 * Watches ActionSetActivity's destination field and toggles that activity's navigationCancelButton
 * after every edit; the two other TextWatcher callbacks are required by the interface and do
 * nothing.
 */
package com.norterix.qmote.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class DestinationTextWatcher implements TextWatcher {
    final ActionSetActivity activity;

    DestinationTextWatcher(ActionSetActivity host) {
        activity = host;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The clear button of the destination shows only while there is text to clear.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // GONE rather than INVISIBLE, so the hidden button also gives up its space in the layout.
        activity.navigationCancelButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
