/*
 * Handles the cloud result of a trigger's send-email action. Code 0 is only logged and returns
 * without calling showActionResult, so success is silent. Any other code marks the action failed
 * with the status text and shows it for the captured address, index and notify flag.
 */
package com.norterix.qmote;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class SendEmailCallback implements CloudClient.ResultCallback {
    final QService.TokenSession owner;
    final String deviceAddress;
    final int index;
    final boolean notify;

    SendEmailCallback(QService.TokenSession session, String deviceAddress, int index, boolean notify) {
        this.owner = session;
        this.deviceAddress = deviceAddress;
        this.index = index;
        this.notify = notify;
    }

    @Override
    public void onResult(int code, String status, String message) {
        if (code == 0) {
            Logger.debug("QService", "trigger send email OK");
            return;
        }
        Logger.debug("QService", "trigger send email failed: " + status);
        this.owner.actionSucceeded = false;
        this.owner.actionMessage = status;
        this.owner.showActionResult(this.deviceAddress, this.index, this.notify);
    }
}
