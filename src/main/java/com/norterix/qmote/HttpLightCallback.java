/*
 * Turns the cloud API's answer for an HTTP light on/off/toggle into the session's action result
 * and shows it. A null status counts as failure, and an empty failure message is replaced with the
 * caution_c_try_later resource string.
 */
package com.norterix.qmote;

import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.util.Logger;

class HttpLightCallback implements CloudApiClient.ActionCallback {
    final QService.TokenSession owner;
    final String deviceAddress;
    final int index;
    final boolean notify;

    HttpLightCallback(QService.TokenSession session, String deviceAddress, int index, boolean notify) {
        this.owner = session;
        this.deviceAddress = deviceAddress;
        this.index = index;
        this.notify = notify;
    }

    @Override
    public void onResult(Boolean status, String message) {
        if (status == null || !status) {
            this.owner.actionSucceeded = false;
            // Only the failure branch sets text; on success actionMessage keeps whatever it held
            // before.
            if (message.isEmpty()) {
                message = this.owner.service.getResources().getString(R.string.caution_c_try_later);
            }
            this.owner.actionMessage = message;
        } else {
            this.owner.actionSucceeded = true;
            Logger.debug("QService", "Http light: on/off/toggle");
        }
        this.owner.showActionResult(this.deviceAddress, this.index, this.notify);
    }
}
