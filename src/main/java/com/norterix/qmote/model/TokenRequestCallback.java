/*
 * First step of the virtual-mode token chain. On code 0 it passes the returned secondValue to
 * tokenRequestCompletion, giving the device address in two argument positions. It chains a
 * TokenCompletionCallback, which reaches the device and application through this instance.
 */
package com.norterix.qmote.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.util.Logger;

class TokenRequestCallback implements CloudClient.ValueCallback {

    final QmoteDevice device;
    final QApplication application;

    TokenRequestCallback(@NonNull QmoteDevice device, @NonNull QApplication application) {
        this.device = device;
        this.application = application;
    }

    @Override
    public void onValueResult(@Nullable CloudClient.ValueResult result) {
        if (result != null && result.code == 0) {
            Logger.debug("Qmote", "tokenRequestInitialize OK");
            application.cloudService.tokenRequestCompletion(device.address, result.secondValue, device.address, new TokenCompletionCallback(this));
        }
    }
}
