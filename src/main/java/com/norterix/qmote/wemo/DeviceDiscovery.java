/*
 * scan runs the search on a new thread. Results come back through notifyResult, which posts them
 * to the main thread with a handler made when the object is built.
 */
package com.norterix.qmote.wemo;

import android.os.Handler;
import android.os.Looper;

/**
 * Finds WeMo devices on the local network with an SSDP search and reports on the main thread.
 */
public class DeviceDiscovery {
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public void scan(DiscoveryCallback callback) {
        // Each call starts a new thread, so two scans at once run side by side.
        new Thread(new SsdpSearchTask(this, callback)).start();
    }

    final void notifyResult(boolean success, DiscoveryCallback callback) {
        // With no callback, nothing is posted.
        if (callback != null) {
            mHandler.post(new SuccessNotifyTask(this, callback, success));
        }
    }

    /**
     * The SSDP M-SEARCH request text.
     */
    class SearchRequest {
        @Override
        public String toString() {
            // Each line ends in CRLF, and the blank line ends the request. MX 1 asks devices to
            // answer within one second, and ST limits the answers to root devices.
            return "M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: 239.255.255.250:1900\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: 1\r\n"
                    + "ST: upnp:rootdevice\r\n"
                    + "\r\n";
        }
    }

    public interface DiscoveryCallback {
        void onScanFinished(Boolean result);
    }
}
