/*
 * Delayed follow-up for status 416 that re-checks login state on the cloud activity through the
 * callback's listener chain.
 */
package com.norterix.qmote.activity;

class RevokeRetryRunnable implements Runnable {
    final RevokeResultCallback callback;

    RevokeRetryRunnable(RevokeResultCallback c) {
        callback = c;
    }

    @Override
    public void run() {
        callback.confirmListener.activity.checkLoginState();
    }
}
