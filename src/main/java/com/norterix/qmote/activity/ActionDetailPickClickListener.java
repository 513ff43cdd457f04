/*
 * Opens the device-name picker for the action detail fragment. It builds one MessageDialog and
 * shows it with the shared subline adapter. It wires a refresh listener that rediscovers devices
 * and a row listener that writes the picked name back. Those child listeners read this object's
 * fields.
 */
package com.norterix.qmote.activity;

import android.view.View;

import com.norterix.qmote.adapter.SublineAdapter;
import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.fragment.MessageDialog;

class ActionDetailPickClickListener implements View.OnClickListener {
    final ActionSetActivity.ActionDetailFragment fragment;
    final CloudApiClient cloudApi;
    /**
     * The adapter shown in the dialog, which is redrawn after a successful discovery.
     */
    final SublineAdapter sublineAdapter;

    ActionDetailPickClickListener(ActionSetActivity.ActionDetailFragment detailFragment, CloudApiClient cloud, SublineAdapter adapter) {
        fragment = detailFragment;
        cloudApi = cloud;
        sublineAdapter = adapter;
    }

    @Override
    public void onClick(View view) {
        // A new dialog is made per click, and the row listener receives it so it can dismiss this
        // exact instance.
        MessageDialog deviceNameDialog = new MessageDialog(fragment.getActivity());
        deviceNameDialog.setRefreshListener(new ActionDetailRefreshListener(this));
        deviceNameDialog.setAdapter(sublineAdapter,
                new ActionDetailDeviceNameClickListener(this, deviceNameDialog)).show();
    }
}
