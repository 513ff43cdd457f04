/*
 * Handles the cloud answer in cloud mode. It stores the session token, puts a two-byte header in
 * front of the inquiry bytes and writes them to the remote's command characteristic.
 * device.securityInquirySent records whether that write was accepted, and every failure path sets
 * it to false.
 */
package com.norterix.qmote.model;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class SecurityInquiryCallback implements CloudClient.ValueCallback {

    final QmoteDevice device;

    SecurityInquiryCallback(@NonNull QmoteDevice device) {
        this.device = device;
    }

    @Override
    public void onValueResult(@Nullable CloudClient.ValueResult result) {

        // Needs code 0 and a non-empty value. The session token from secondValue is stored before
        // any write is tried, so it is kept even if the write later fails.
        if (result != null && result.code == 0 && !TextUtils.isEmpty(result.value)) {
            device.setSessionToken(result.secondValue);
            byte[] si = Logger.toBytes(result.value);
            // two-byte command header in front of the inquiry payload
            byte[] siv = new byte[si.length + 2];
            System.arraycopy(si, 0, siv, 2, si.length);
            // Header bytes 32 then 2; for example a 3-byte inquiry b0 b1 b2 becomes the 5 bytes
            // 32, 2, b0, b1, b2.
            siv[0] = 32;
            siv[1] = 2;
            // Writing needs both a GATT callback, for the command characteristic, and a connection
            // state other than disconnected.
            if (device.gattCallback != null && device.connectionState != BluetoothGatt.STATE_DISCONNECTED) {
                Logger.debug("Qmote", "send security inquiry: " + device.address);
                // Any exception while getting the characteristic or writing it is logged and
                // counted as a failed send.
                try {
                    BluetoothGattCharacteristic commandChar = device.gattCallback.getCommandCharacteristic();
                    commandChar.setValue(siv);
                    // Set to whether writeCharacteristic took the write: false while another
                    // operation is pending.
                    device.securityInquirySent = device.gatt.writeCharacteristic(commandChar);
                } catch (Exception e) {
                    Logger.error("Qmote", e.getMessage());
                    device.securityInquirySent = false;
                }
            } else {
                Logger.error("Qmote", "no gattCallback or disconnected");
                device.securityInquirySent = false;
            }
        } else {
            Logger.error("Qmote", "v2: empty result/si");
            device.securityInquirySent = false;
        }
    }
}
