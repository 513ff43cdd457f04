/*
 * Handles the refresh action of the device-picker dialog. With no network it only shows a toast.
 * Otherwise it shows the fragment's loading dialog, empties the shared device cache and starts
 * discovery, and SyncResultCallback later dismisses that dialog and refreshes the list.
 */
package com.norterix.qmote.fragment;

import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.cloud2.DeviceCache;
import com.norterix.qmote.util.Logger;

class ConnectionCheckListener implements MessageDialog.RefreshListener {
    final ModeDialogClickListener parent;

    ConnectionCheckListener(ModeDialogClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        if (!HttpHelper.isNetworkConnected(parent.fragment.getActivity())) {
            Logger.showToast(parent.fragment.getContext(), Toast.LENGTH_SHORT, R.string.caution_c_internet_error);
        } else {
            // The loading dialog is stored on the fragment so that SyncResultCallback can reach it
            // through this listener's parent chain and dismiss it.
            parent.fragment.loadingDialog = Logger.showLoading(parent.fragment.loadingDialog, parent.fragment.getActivity());
            DeviceCache.getInstance().reset();
            parent.syncer.discover(new SyncResultCallback(this));
        }
    }
}
