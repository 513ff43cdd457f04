/*
 * Follows the same cloud-then-scan flow as ActionSetWemoCloudCallback, but it starts from the
 * confirm listener. Its scan callback, ActionSetWemoScanCallback, also refreshes the confirm
 * listener's adapter with the registry's MAC addresses.
 */
package com.norterix.qmote.activity;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.cloud.HttpHelper;
import com.norterix.qmote.util.Logger;
import com.norterix.qmote.wemo.DeviceDiscovery;
import com.norterix.qmote.wemo.WemoUtil;

class ActionSetWemoRefreshCallback implements CloudClient.ResultCallback {
    final ActionSetConfirmClickListener confirmListener;

    ActionSetWemoRefreshCallback(ActionSetConfirmClickListener listener) {
        confirmListener = listener;
    }

    @Override
    public void onResult(int code, String result, String param) {
        // A nonzero code skips parsing, but the Wi-Fi check below still runs.
        if (code == 0) {
            int foundCount = WemoUtil.parseCloudDevices(result);
            Logger.debug("ActionSetActivity", "Get cloud wemo: " + Integer.toString(foundCount));
        }
        // scan the local network only when Wi-Fi is available
        if (HttpHelper.isWifiConnected(confirmListener.activity)) {
            (new DeviceDiscovery()).scan(new ActionSetWemoScanCallback(this));
        } else {
            // Without Wi-Fi the adapter is not refreshed; only the loading dialog is closed.
            Logger.dismissLoading(confirmListener.activity.loadingDialog);
        }
    }
}
