/*
 * Handles taps in the sub-function list of ActionSetActivity: the tapped row's code becomes the
 * selected code, and the header icon and label are redrawn from it.
 */
package com.norterix.qmote.activity;

import android.view.View;
import android.widget.AdapterView;

import com.norterix.qmote.model.Action;

/**
 * Action icon picking area
 */
class ActionIconPickListener implements AdapterView.OnItemClickListener {
    final ActionSetActivity activity;

    ActionIconPickListener(final ActionSetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ActionSetActivity.SubFunctionItem item = (ActionSetActivity.SubFunctionItem) adapterView.getItemAtPosition(position);
        // The icon and label lookups below both read this code, so it has to be set first.
        activity.subFunctionCode = item.code;
        activity.functionIcon.setImageResource(Action.getFunctionIcon(activity.subFunctionCode));
        activity.functionText.setText(Action.ACTION_LABELS.get(activity.subFunctionCode));
        // Tells the list that its data changed, so its rows redraw with the new selection.
        activity.subFunctionAdapter.notifyDataSetChanged();
    }
}
