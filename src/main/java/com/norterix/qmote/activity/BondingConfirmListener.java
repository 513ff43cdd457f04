/*
 * Confirms bonding for one device: it finds the device under the "key_address" entry of the params
 * map, writes the bonding command to that device's command characteristic, resets the activity's
 * bonding-dialog flag and closes the dialog.
 */
package com.norterix.qmote.activity;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Map;

import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.util.Commands;

class BondingConfirmListener implements MessageDialog.PositiveListener {
    final MainActivity activity;
    final Map params;

    BondingConfirmListener(MainActivity activity, Map params) {
        this.activity = activity;
        this.params = params;
    }

    @Override
    public void onClick(MessageDialog dialog) {
        QmoteDevice device = activity.app.qmoteManager.findQmote((String) params.get("key_address"));
        BluetoothGattCharacteristic characteristic = device.getGattCallback().getCommandCharacteristic();
        characteristic.setValue(Commands.BONDING_COMMAND);
        device.getGatt().writeCharacteristic(characteristic);
        // Clears the flag the activity keeps while this bonding dialog is on screen.
        activity.bondingKeysDialogShown = false;
        dialog.dismiss();
    }
}
