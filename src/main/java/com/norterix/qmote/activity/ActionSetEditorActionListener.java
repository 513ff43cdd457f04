/*
 * Makes the keyboard's search key run the activity's search. Only IME_ACTION_SEARCH is handled: it
 * runs performSearch, hides the soft keyboard and returns true so the editor's default action is
 * skipped. Every other action returns false and is left to the system.
 */
package com.norterix.qmote.activity;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.norterix.qmote.util.Logger;

class ActionSetEditorActionListener implements TextView.OnEditorActionListener {
    final ActionSetActivity activity;

    ActionSetEditorActionListener(ActionSetActivity host) {
        this.activity = host;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        Logger.logDebug("ActionSetActivity", "onEditAction: " + Integer.toString(actionId));
        boolean handled = false;

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            Logger.logDebug("ActionSetActivity", "action Id == IME_ACTION_SEARCH ");
            // The search starts before the keyboard is hidden, so a failure while hiding cannot
            // stop it.
            activity.performSearch();

            // getCurrentFocus returns null when no view has focus, and the resulting exception is
            // caught and logged here. The search has already run by then.
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                Logger.logError("ActionSetActivity", e.getMessage());
            }

            handled = true;
        }

        return handled;
    }
}
