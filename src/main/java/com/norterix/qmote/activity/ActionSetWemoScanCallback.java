/*
 * Ends the refresh started by ActionSetWemoRefreshCallback. Once the local scan finishes, whatever
 * its result, it closes the loading dialog and replaces the confirm listener's adapter items with
 * the registry's MAC addresses.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.util.Logger;
import com.norterix.qmote.wemo.DeviceDiscovery;
import com.norterix.qmote.wemo.WemoRegistry;

class ActionSetWemoScanCallback implements DeviceDiscovery.DiscoveryCallback {
    final ActionSetWemoRefreshCallback parent;
    ActionSetWemoScanCallback(ActionSetWemoRefreshCallback callback) {
        parent = callback;
    }

    @Override
    public void onScanFinished(Boolean result) {
        Logger.debug("ActionSetActivity", "Get scan wemo");
        // hide waiting
        Logger.dismissLoading(parent.confirmListener.activity.loadingDialog);
        // update list
        parent.confirmListener.adapter.items = WemoRegistry.getInstance().getMacAddresses();
        // The items list is swapped before this call, so the redraw shows the new addresses.
        parent.confirmListener.adapter.notifyDataSetChanged();
    }
}
