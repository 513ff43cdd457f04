/*
 * Runs when the device-name dialog's refresh is pressed. Without a network it only shows a toast.
 * Otherwise it shows the loading dialog, resets the device registry and starts cloud discovery,
 * whose callback hides the loading dialog.
 */
package com.norterix.qmote.activity;

import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.cloud2.DeviceRegistry;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.lifx.LifxMessenger;
import com.norterix.qmote.util.Logger;

class ActionDetailRefreshListener implements MessageDialog.RefreshListener {
    final ActionDetailPickClickListener parent;

    ActionDetailRefreshListener(ActionDetailPickClickListener owner) {
        parent = owner;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        if (!HttpHelper.isNetworkConnected(parent.fragment.getActivity())) {
            Logger.showToast(parent.fragment.getContext(), Toast.LENGTH_SHORT,
                    R.string.caution_c_internet_error);
        } else {
            // The returned dialog is stored back on the fragment so the discovery callback can
            // dismiss the same one.
            parent.fragment.loadingDialog = Logger.showLoading(
                    parent.fragment.loadingDialog, parent.fragment.getActivity());
            // The registry is reset before discovery starts. Reordering these would reset it after
            // discovery is already under way.
            DeviceRegistry.getInstance().reset();
            // Only for action code 16 is a power-state request, with a null argument, also sent
            // through LifxMessenger alongside the cloud discovery.
            if (parent.fragment.actionCode == 16) {
                new LifxMessenger(parent.fragment.getActivity()).requestPowerState(null);
            }
            parent.cloudApi.discover(new ActionDetailDiscoverCallback(this));
        }
    }
}
