/*
 * Forwards a cloud trigger's result code and status, with the device address and bytes captured at
 * creation, to the session's handleTriggerResult; the message argument is not passed on.
 */
package com.norterix.qmote;

import com.norterix.qmote.cloud.CloudClient;

class CommandResultCallback implements CloudClient.ResultCallback {
    final QService.TokenSession owner;
    final String deviceAddress;
    final byte[] data;

    CommandResultCallback(QService.TokenSession session, String deviceAddress, byte[] data) {
        this.owner = session;
        this.deviceAddress = deviceAddress;
        this.data = data;
    }

    @Override
    public void onResult(int code, String status, String message) {
        this.owner.handleTriggerResult(code, status, this.deviceAddress, this.data);
    }
}
