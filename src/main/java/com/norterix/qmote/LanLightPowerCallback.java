package com.norterix.qmote;

import com.norterix.qmote.lifx.LifxUdpSender;
import com.norterix.qmote.util.Logger;

class LanLightPowerCallback implements LifxUdpSender.ResponseCallback {
    final QService.TokenSession owner;
    final String deviceAddress;
    final int index;
    final boolean notify;
    final int errorCode;
    final String command;
    final Integer value;

    LanLightPowerCallback(QService.TokenSession session, String str, int i, boolean z, int i2, String str2, Integer num) {
        this.owner = session;
        this.deviceAddress = str;
        this.index = i;
        this.notify = z;
        this.errorCode = i2;
        this.command = str2;
        this.value = num;
    }

    @Override
    public void onResult(Boolean status) {
        // Null or false falls back to the group command with errorCode; returning here skips the
        // success report.
        if (status == null || !status) {
            this.owner.sendGroupCommand(this.index, this.errorCode, this.command, this.value, this.deviceAddress, this.notify);
            return;
        }
        // Only a true response is reported as success.
        this.owner.actionSucceeded = true;
        this.owner.showActionResult(this.deviceAddress, this.index, this.notify);
        Logger.debug("QService", "LAN light: set power");
    }
}
