package com.norterix.qmote.wemo;

import android.os.Handler;

import com.norterix.qmote.util.Logger;

/**
 * Acquires the remote access key from a Wemo by using the deviceId and stores it with the device by MAC
 */
public class WemoKeyFetcher {
    private Handler mHandler = new Handler();

    public void fetchKey(WemoDevice device, Callback callback) {
        Logger.verbose("WemoHttp", "getWemoKey");
        new Thread(new KeyRequestTask(this, device, callback)).start();
    }

    final void postResult(
            final Boolean success,
            final String macAddress,
            final Callback callback) {
        if (callback != null) {
            mHandler.post(new CallbackResultTask(this, callback, success, macAddress));
        }
    }

    public interface Callback {
        void onResult(boolean success, String macAddress);
    }
}
