/*
 * Handles a pick in the application list of ActionSetActivity: it stores the chosen app, shows its
 * icon and label, and closes the picker. If the label is one of Action.BROWSER_NAMES, a dialog
 * asks for a URL; any other app clears the selected activity name and hides the list under the
 * button.
 */
package com.norterix.qmote.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.norterix.qmote.R;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.model.Action;

import java.util.Arrays;

class AppPickListener implements AdapterView.OnItemClickListener {
    final ActionSetActivity activity;

    AppPickListener(final ActionSetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        activity.applicationInfo = ((PackageInfo) adapterView.getItemAtPosition(position)).applicationInfo;
        PackageManager pm = activity.getPackageManager();
        activity.functionIcon.setImageDrawable(activity.applicationInfo.loadIcon(pm));
        activity.bottomButton.setText(activity.applicationInfo.loadLabel(pm));
        activity.appSelectDialog.dismiss();
        // The match is on the exact display label, so a label that differs in case or spacing
        // counts as a non-browser.
        if (Arrays.asList(Action.BROWSER_NAMES).contains(activity.applicationInfo.loadLabel(pm).toString())) {
            final EditText input = new EditText(activity);
            input.setHint("http://");
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setTitle(R.string.action_browser_set_url);
            dialog.setCustomView(input);
            dialog.setPositiveButton(R.string.dialog_save, new BrowserUrlSaveListener(this, input));
            // The save and cancel handlers get this listener so they can reach the activity.
            dialog.setNegativeButton(R.string.dialog_cancel, new BrowserUrlCancelListener(this)).show();
        } else {
            activity.selectedActivityName = null;
            activity.underButtonList.setVisibility(View.GONE);
        }
    }
}
