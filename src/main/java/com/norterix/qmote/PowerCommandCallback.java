package com.norterix.qmote;

import com.norterix.qmote.lifx.LifxMessenger;
import com.norterix.qmote.lifx.LifxUdpSender;

class PowerCommandCallback implements LifxUdpSender.ResponseCallback {
    final QService.TokenSession owner;
    final LifxMessenger store;
    final String command;
    final String deviceAddress;
    final int index;
    final boolean notify;
    final Integer value;
    final int errorCode;

    PowerCommandCallback(QService.TokenSession session, LifxMessenger lifxMessenger, String str, String str2, int i, boolean z, Integer num, int i2) {
        this.owner = session;
        this.store = lifxMessenger;
        this.command = str;
        this.deviceAddress = str2;
        this.index = i;
        this.notify = z;
        this.value = num;
        this.errorCode = i2;
    }

    @Override
    public void onResult(Boolean status) {
        if (status != null && status) {
            LifxMessenger lifxMessenger = this.store;
            LifxMessenger lifxMessenger2 = this.store;
            // substring(3) drops the first three characters, so "abcXYZ" becomes "XYZ". The
            // command must be at least three characters long or this throws.
            lifxMessenger.sendPowerCommand((byte) 3, this.command.substring(3), Integer.valueOf(0), null);
            this.owner.actionSucceeded = true;
            this.owner.showActionResult(this.deviceAddress, this.index, this.notify);
        } else if (status == null || status) {
            // Reached only for null, since true was handled above.
            this.owner.sendGroupCommand(this.index, this.errorCode, this.command, this.value, this.deviceAddress, this.notify);
        } else {
            LifxMessenger lifxMessenger = this.store;
            LifxMessenger lifxMessenger2 = this.store;
            // False sends command 2 with the stored value instead of command 3 with 0.
            lifxMessenger.sendPowerCommand((byte) 2, this.command.substring(3), this.value, null);
            this.owner.actionSucceeded = true;
            this.owner.showActionResult(this.deviceAddress, this.index, this.notify);
        }
    }
}
