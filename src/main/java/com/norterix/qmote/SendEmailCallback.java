package com.norterix.qmote;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class SendEmailCallback implements CloudClient.ResultCallback {
    final QService.TokenSession owner;
    final String deviceAddress;
    final int index;
    final boolean notify;

    SendEmailCallback(QService.TokenSession session, String str, int i, boolean z) {
        this.owner = session;
        this.deviceAddress = str;
        this.index = i;
        this.notify = z;
    }

    @Override
    public void onResult(int i, String str, String str2) {
        // Success is only logged and never reported. Only failures reach showActionResult,
        // carrying the status text.
        if (i == 0) {
            Logger.debug("QService", "trigger send email OK");
            return;
        }
        Logger.debug("QService", "trigger send email failed: " + str);
        this.owner.actionSucceeded = false;
        this.owner.actionMessage = str;
        this.owner.showActionResult(this.deviceAddress, this.index, this.notify);
    }
}
