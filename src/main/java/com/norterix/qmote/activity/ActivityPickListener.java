/*
 * Handles a pick in the app-selection dialog of ActionSetActivity by storing the chosen activity
 * and showing its name on the bottom button.
 */
package com.norterix.qmote.activity;

import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.norterix.qmote.R;

class ActivityPickListener implements AdapterView.OnItemClickListener {
    final ActionSetActivity activity;

    ActivityPickListener(final ActionSetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        activity.activityInfo = ((ResolveInfo) adapterView.getItemAtPosition(position)).activityInfo;
        // The label is read from the tapped row's view, not loaded again from the package manager.
        TextView appName = (TextView) view.findViewById(R.id.txtAppName);
        activity.bottomButton.setText(appName.getText());
        activity.appSelectDialog.dismiss();
    }
}
