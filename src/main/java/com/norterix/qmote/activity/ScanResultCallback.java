/*
 * Callback for the newer scanner API that, like LeScanListener, passes each result's device and
 * raw scan record bytes to addScannedDevice; the callback type is not checked.
 */
package com.norterix.qmote.activity;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

class ScanResultCallback extends ScanCallback {
    final MainActivity activity;

    ScanResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        activity.addScannedDevice(result.getDevice(), result.getScanRecord().getBytes());
    }
}
