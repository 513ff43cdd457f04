/*
 * Reports the result of the location email: code 0 marks the session's action as succeeded, and
 * any other code stores the status as the failure message. Both outcomes are shown with the
 * address, index and notify flag held by the LocationConnectionCallbacks two parents up.
 */
package com.norterix.qmote;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.util.Logger;

class EmailSendCallback implements CloudClient.ResultCallback {
    final LocationUpdateListener parent;

    EmailSendCallback(LocationUpdateListener locationUpdateListener) {
        this.parent = locationUpdateListener;
    }

    @Override
    public void onResult(int code, String status, String message) {
        if (code == 0) {
            this.parent.parent.owner.actionSucceeded = true;
            Logger.debug("QService", "trigger send email OK");
        } else {
            Logger.debug("QService", "trigger send email failed: " + status);
            this.parent.parent.owner.actionSucceeded = false;
            this.parent.parent.owner.actionMessage = status;
        }
        // Unlike SendEmailCallback, this class sends both success and failure to showActionResult.
        this.parent.parent.owner.showActionResult(this.parent.parent.deviceAddress, this.parent.parent.index, this.parent.parent.notify);
    }
}
