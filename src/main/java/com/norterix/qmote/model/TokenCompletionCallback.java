/*
 * Second and last step of the virtual-mode token chain. On code 0 it saves the returned token and
 * refresh token through the application's qmoteManager, then posts a successful StatusResult for
 * the device on the default EventBus.
 */
package com.norterix.qmote.model;

import de.greenrobot.event.EventBus;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.event.StatusResult;
import com.norterix.qmote.util.Logger;

class TokenCompletionCallback implements CloudClient.ValueCallback {

    final TokenRequestCallback parent;

    TokenCompletionCallback(@NonNull TokenRequestCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onValueResult(@Nullable CloudClient.ValueResult result) {
        // A null result or a non-zero code is ignored without logging, so no StatusResult is
        // posted in that case.
        if (result != null && result.code == 0) {
            Logger.info("Qmote", "tokenRequestCompletion OK");
            parent.application.qmoteManager.setToken(parent.device.address, result.value, result.secondValue);
            EventBus.getDefault().post(new StatusResult(true, parent.device.address));
        }
    }
}
