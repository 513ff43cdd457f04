/*
 * Handles a LIFX UDP reply for a light's power command and chooses a follow-up. A true reply sends
 * power command type 3 with 0 and reports success. A false reply sends type 2 with the stored
 * value and reports success. A null reply falls back to the session's group command with the
 * original code, light id and value.
 */
package com.norterix.qmote;

import com.norterix.qmote.lifx.LifxMessenger;
import com.norterix.qmote.lifx.LifxUdpSender;

class PowerCommandCallback implements LifxUdpSender.ResponseCallback {
    final QService.TokenSession owner;
    final LifxMessenger store;
    final String lightId;
    final String deviceAddress;
    final int index;
    final boolean notify;
    final Integer value;
    final int code;

    PowerCommandCallback(QService.TokenSession session, LifxMessenger lifxMessenger, String lightId, String deviceAddress, int index, boolean notify, Integer value, int code) {
        this.owner = session;
        this.store = lifxMessenger;
        this.lightId = lightId;
        this.deviceAddress = deviceAddress;
        this.index = index;
        this.notify = notify;
        this.value = value;
        this.code = code;
    }

    @Override
    public void onResult(Boolean status) {
        if (status != null && status) {
            // substring(3) drops the first three characters, so "abcXYZ" becomes "XYZ". The
            // light id must be at least three characters long or this throws.
            this.store.sendPowerCommand((byte) 3, this.lightId.substring(3), 0, null);
            this.owner.actionSucceeded = true;
            this.owner.showActionResult(this.deviceAddress, this.index, this.notify);
        } else if (status == null || status) {
            this.owner.sendGroupCommand(this.index, this.code, this.lightId, this.value, this.deviceAddress, this.notify);
        } else {
            this.store.sendPowerCommand((byte) 2, this.lightId.substring(3), this.value, null);
            this.owner.actionSucceeded = true;
            this.owner.showActionResult(this.deviceAddress, this.index, this.notify);
        }
    }
}
