/*
 * Legacy LE scan callback that passes each found device and its raw advertisement bytes to
 * addScannedDevice and ignores the signal strength.
 */
package com.norterix.qmote.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LeScanListener implements BluetoothAdapter.LeScanCallback {
    final MainActivity activity;

    LeScanListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        activity.addScannedDevice(device, scanRecord);
    }
}
