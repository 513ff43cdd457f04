package com.norterix.qmote;

import com.norterix.qmote.cloud.CloudClient;

class CommandResultCallback implements CloudClient.ResultCallback {
    final QService.TokenSession owner;
    final String deviceAddress;
    final byte[] data;

    CommandResultCallback(QService.TokenSession session, String str, byte[] bArr) {
        this.owner = session;
        this.deviceAddress = str;
        this.data = bArr;
    }

    @Override
    public void onResult(int i, String str, String str2) {
        // Forwards code and status with the captured address and data; the third result string is
        // dropped.
        this.owner.handleTriggerResult(i, str, this.deviceAddress, this.data);
    }
}
