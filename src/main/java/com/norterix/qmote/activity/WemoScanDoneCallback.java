/*
 * Ends the WeMo scan started by ActionSetWemoCloudCallback. It logs and closes the loading dialog,
 * ignoring the scan result and leaving all lists unchanged.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.util.Logger;
import com.norterix.qmote.wemo.DeviceDiscovery;

class WemoScanDoneCallback implements DeviceDiscovery.DiscoveryCallback {
    final ActionSetWemoCloudCallback parent;
    WemoScanDoneCallback(ActionSetWemoCloudCallback owner) {
        parent = owner;
    }

    @Override
    public void onScanFinished(Boolean result) {
        Logger.debug("ActionSetActivity", "Get scan wemo");
        Logger.dismissLoading(parent.activity.loadingDialog);
    }
}
