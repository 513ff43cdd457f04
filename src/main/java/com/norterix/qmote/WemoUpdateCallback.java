/*
 * Handles the cloud reply to a WeMo action. Success persists a swapped status only for index 18
 * and reports nothing. Status 402 queues the action on the session's actionList without reporting.
 * Any other status reports failure with the server's message.
 */
package com.norterix.qmote;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.WemoInfo;
import com.norterix.qmote.util.Logger;

class WemoUpdateCallback implements CloudClient.ResultCallback {
    final QService.TokenSession owner;
    final int index;
    final Action item;
    final String deviceAddress;
    final boolean notify;

    WemoUpdateCallback(QService.TokenSession session, int index, Action action, String deviceAddress, boolean notify) {
        this.owner = session;
        this.index = index;
        this.item = action;
        this.deviceAddress = deviceAddress;
        this.notify = notify;
    }

    @Override
    public void onResult(int status, String message, String response) {
        if (status == 0) {
            // For index 18 the stored WemoInfo's status is swapped, written back to the action and
            // saved through the device's manager; the log shows what saveAction returns.
            if (this.index == 18) {
                WemoInfo info = ((WemoInfo) this.item.getExtra()).swapStatus();
                this.item.setExtra(info);
                Logger.warn("QService", "update wemo to db, index = " + this.owner.service.qmoteApp.qmoteManager.findQmote(this.deviceAddress).getManager().saveAction(this.item, info.getJson()));
                return;
            }
            return;
        } else if (status == 402) {
            Logger.warn("QService", "token expired, add queue.");
            // The same Action object is queued as is, and no result is shown on this path.
            this.owner.actionList.add(this.item);
            return;
        } else {
            // Other failures report the server's reason.
            this.owner.actionSucceeded = false;
            this.owner.actionMessage = message;
            this.owner.showActionResult(this.deviceAddress, this.index, this.notify);
            return;
        }
    }
}
