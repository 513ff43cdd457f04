/*
 * Handles the confirm button of a refresh dialog by reloading the Wemo device list from the cloud.
 * Without a network connection it only shows an internet error message. Otherwise it shows the
 * loading dialog, empties the shared WemoRegistry and asks the cloud service for Wemo devices;
 * ActionSetWemoRefreshCallback receives the answer.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.R;
import com.norterix.qmote.adapter.SublineAdapter;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.wemo.WemoRegistry;
import com.norterix.qmote.util.Logger;

class ActionSetConfirmClickListener implements MessageDialog.RefreshListener {
    final SublineAdapter adapter;
    final ActionSetActivity activity;

    ActionSetConfirmClickListener(ActionSetActivity activity, SublineAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        if (!HttpHelper.isNetworkConnected(this.activity)) {
            Logger.showMessage(this.activity, 0, R.string.caution_c_internet_error);
        } else {
            // showLoading returns the dialog it shows, and it is stored back on the activity so a
            // later dismissLoading call can find it.
            this.activity.loadingDialog = Logger.showLoading(this.activity.loadingDialog, this.activity);
            // Emptied before the request goes out, so entries from an earlier fetch are gone
            // before the refresh callback runs.
            WemoRegistry.getInstance().clear();
            this.activity.app.cloudService.getWemo(new ActionSetWemoRefreshCallback(this));
        }
    }
}
