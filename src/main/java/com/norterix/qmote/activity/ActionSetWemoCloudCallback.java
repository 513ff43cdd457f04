/*
 * Handles the WeMo cloud device list on the action set screen. With result code zero the response
 * is parsed by WemoUtil, and then a local scan runs if Wi-Fi is up. Without Wi-Fi the loading
 * dialog is closed here; with it, WemoScanDoneCallback closes it.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.util.Logger;
import com.norterix.qmote.wemo.DeviceDiscovery;
import com.norterix.qmote.wemo.WemoUtil;

class ActionSetWemoCloudCallback implements CloudClient.ResultCallback {
    final ActionSetActivity activity;

    ActionSetWemoCloudCallback(ActionSetActivity host) {
        activity = host;
    }

    @Override
    public void onResult(int code, String result, String param) {
        // Any nonzero code skips parsing but still falls through to the scan or the dismissal
        // below.
        if (code == 0) {
            int foundCount = WemoUtil.parseCloudDevices(result);
            Logger.debug("ActionSetActivity", "Get cloud wemo: " + Integer.toString(foundCount));
        }
        // scan the local network only when Wi-Fi is available
        if (HttpHelper.isWifiConnected(activity)) {
            (new DeviceDiscovery()).scan(new WemoScanDoneCallback(this));
        } else {
            Logger.dismissLoading(activity.loadingDialog);
        }
    }
}
