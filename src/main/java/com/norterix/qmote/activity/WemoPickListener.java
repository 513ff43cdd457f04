/*
 * Handles a tap in the WeMo picker dialog by adding the tapped device's MAC address to the
 * activity's WeMo list, unless the address is already there. A device with a setupUrl must allow
 * remote access and first goes through WemoKeyFetcher; WemoKeyCallback then adds it or shows a
 * failure toast. A device with a null setupUrl is added at once.
 */
package com.norterix.qmote.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.norterix.qmote.R;
import com.norterix.qmote.adapter.SublineAdapter;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.util.Logger;
import com.norterix.qmote.wemo.WemoDevice;
import com.norterix.qmote.wemo.WemoKeyFetcher;
import com.norterix.qmote.wemo.WemoRegistry;

class WemoPickListener implements AdapterView.OnItemClickListener {
    final ActionSetActivity activity;
    /**
     * This is the dialog's adapter of candidate devices, distinct from activity.wemoAdapter, which
     * holds the chosen list.
     */
    final SublineAdapter wemoAdapter;
    final MessageDialog dialog;

    WemoPickListener(
            ActionSetActivity host, SublineAdapter adapter, MessageDialog messageDialog) {
        activity = host;
        wemoAdapter = adapter;
        dialog = messageDialog;
    }

    @Override
    public void onItemClick(
            AdapterView<?> parent, View view, int position, long id) {
        String macAddress = (String) wemoAdapter.getItem(position);
        // A duplicate leaves the dialog open with a toast, so another device can be picked.
        if (activity.wemoAdapter.items.contains(macAddress)) { // already exists
            Logger.showToast(activity, Toast.LENGTH_SHORT, R.string.wemo_exist);
        } else {
            dialog.dismiss();
            WemoDevice wemoDev = WemoRegistry.getInstance().getDevice(macAddress);
            if (null != wemoDev.setupUrl) {
                // Without remote access nothing is added and only a toast shows, though the picker
                // has already closed.
                if (wemoDev.remoteAccess) {
                    activity.loadingDialog = Logger.showLoading(activity.loadingDialog, activity);
                    // The device id is set on the registry's device object from its MAC address
                    // through the activity's prefix helper before the key fetch starts.
                    wemoDev.deviceId = activity.buildPrefixedId(wemoDev.macAddress);
                    new WemoKeyFetcher().fetchKey(wemoDev, new WemoKeyCallback(this));
                } else {
                    Logger.showToast(activity.mContext,
                            Toast.LENGTH_SHORT, R.string.caution_c_wemo_remote);
                }
            } else {
                // add to list directly
                activity.wemoAdapter.items.add(macAddress);
                // The list is redrawn right away, since this path makes no network request and
                // shows no loading dialog.
                activity.wemoAdapter.notifyDataSetChanged();
            }
        }
    }
}
