/*
 * Copies a cloud light action's result into the session and shows it. A null status counts as
 * failure, and the server's message is stored as given; unlike HttpLightCallback, an empty message
 * gets no substitute.
 */
package com.norterix.qmote;

import com.norterix.qmote.cloud2.CloudApiClient;

class LightResultCallback implements CloudApiClient.ActionCallback {
    final QService.TokenSession owner;
    final String deviceAddress;
    final int index;
    final boolean notify;

    LightResultCallback(QService.TokenSession session, String deviceAddress, int index, boolean notify) {
        this.owner = session;
        this.deviceAddress = deviceAddress;
        this.index = index;
        this.notify = notify;
    }

    @Override
    public void onResult(Boolean status, String message) {
        if (status == null || !status) {
            this.owner.actionSucceeded = false;
            this.owner.actionMessage = message;
        } else {
            this.owner.actionSucceeded = true;
        }
        this.owner.showActionResult(this.deviceAddress, this.index, this.notify);
    }
}
