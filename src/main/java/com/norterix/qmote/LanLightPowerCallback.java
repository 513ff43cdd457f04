/*
 * Handles the reply to a LAN power command for a light. A confirmed reply marks the session's
 * action as succeeded and shows it. A null or false reply resends the same request as a group
 * command, using the code, light id and value kept for that purpose.
 */
package com.norterix.qmote;

import com.norterix.qmote.lifx.LifxUdpSender;
import com.norterix.qmote.util.Logger;

class LanLightPowerCallback implements LifxUdpSender.ResponseCallback {
    final QService.TokenSession owner;
    final String deviceAddress;
    final int index;
    final boolean notify;
    /**
     * code, lightId and value are read only on the fallback path, where they go unchanged to
     * sendGroupCommand.
     */
    final int code;
    final String lightId;
    final Integer value;

    LanLightPowerCallback(QService.TokenSession session, String deviceAddress, int index, boolean notify, int code, String lightId, Integer value) {
        this.owner = session;
        this.deviceAddress = deviceAddress;
        this.index = index;
        this.notify = notify;
        this.code = code;
        this.lightId = lightId;
        this.value = value;
    }

    @Override
    public void onResult(Boolean status) {
        // Null or false falls back to the group command with this code; returning here skips the
        // success report.
        if (status == null || !status) {
            this.owner.sendGroupCommand(this.index, this.code, this.lightId, this.value, this.deviceAddress, this.notify);
            return;
        }
        // Success leaves actionMessage untouched.
        this.owner.actionSucceeded = true;
        this.owner.showActionResult(this.deviceAddress, this.index, this.notify);
        Logger.debug("QService", "LAN light: set power");
    }
}
