/*
 * Saves the URL typed in the browser dialog: the input is normalised, stored as the selected
 * activity name, and shown as the single row of the list under the button.
 */
package com.norterix.qmote.activity;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;

class BrowserUrlSaveListener implements MessageDialog.PositiveListener {
    final AppPickListener parent;
    final EditText input;

    BrowserUrlSaveListener(final AppPickListener parent, final EditText input) {
        this.parent = parent;
        this.input = input;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        // Every space is removed, so "my site.com" becomes "mysite.com".
        String browserUrl = input.getText().toString().replace(" ", "");
        // Empty input keeps the dialog open and changes nothing.
        if (!browserUrl.isEmpty()) {
            if (browserUrl.length() > 6)
                browserUrl = browserUrl.substring(0, 5).toLowerCase() + browserUrl.substring(5);
            if (!browserUrl.startsWith("http://") && !browserUrl.startsWith("https://"))
                browserUrl = "http://" + browserUrl;
            Logger.logDebug("ActionSetActivity", "set url = " + browserUrl);
            parent.activity.selectedActivityName = browserUrl;
            parent.activity.underButtonList.setVisibility(View.VISIBLE);
            parent.activity.underButtonList.setAdapter(new ArrayAdapter<>(parent.activity,
                    android.R.layout.simple_list_item_1, android.R.id.text1,
                    new String[]{parent.activity.selectedActivityName}));
            dialog.dismiss();
        }
    }
}
