package com.norterix.qmote;

import android.bluetooth.BluetoothGatt;

import com.norterix.qmote.util.Logger;

// Disconnects when notification setup has not finished by the time this runs.
class DisconnectTask implements Runnable {
    final QmoteGattCallback owner;
    final BluetoothGatt gatt;

    DisconnectTask(QmoteGattCallback owner, BluetoothGatt gatt) {
        this.owner = owner;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        if (owner.discoveryPending) {
            Logger.warn(QmoteGattCallback.TAG, "waitCallback - disconnect(): " + gatt.getDevice().getAddress());
            gatt.disconnect();
        }
    }
}
