/*
 * This delayed task re-runs the cloud activity's login check after a 416 change-password response.
 */
package com.norterix.qmote.activity;

class ChangePasswordRetryRunnable implements Runnable {
    final ChangePasswordResultCallback parent;

    ChangePasswordRetryRunnable(ChangePasswordResultCallback owner) {
        parent = owner;
    }

    @Override
    public void run() {
        parent.parent.activity.checkLoginState();
    }
}
