/*
 * Stores a token pair fetched from the cloud for one device and announces the result as a
 * StatusResult on the default EventBus.
 */
package com.norterix.qmote;

import de.greenrobot.event.EventBus;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.event.StatusResult;
import com.norterix.qmote.util.Logger;

class TokenCallback implements CloudClient.ValueCallback {
    final QService.TokenSession owner;
    final String deviceAddress;

    TokenCallback(QService.TokenSession session, String deviceAddress) {
        this.owner = session;
        this.deviceAddress = deviceAddress;
    }

    @Override
    public void onValueResult(CloudClient.ValueResult valueResult) {
        // All three checks must pass: code 0 with value "x" but a null secondValue still posts
        // false and stores nothing.
        if (valueResult.code != 0 || valueResult.value == null || valueResult.secondValue == null) {
            EventBus.getDefault().post(new StatusResult(false, this.deviceAddress));
            return;
        }
        Logger.debug("QService", "get token: " + valueResult.value);
        // Both values are stored together before the true result is posted, so subscribers see the
        // saved token.
        this.owner.service.qmoteApp.qmoteManager.setToken(this.deviceAddress, valueResult.value, valueResult.secondValue);
        EventBus.getDefault().post(new StatusResult(true, this.deviceAddress));
    }
}
