package com.norterix.qmote.activity;

/**
 * The runnable that goes to the intro page.
 */
class GotoIntroRunnable implements Runnable {
    final StartupErrorCallback parent;

    GotoIntroRunnable(StartupErrorCallback startupErrorCallback) {
        parent = startupErrorCallback;
    }

    @Override
    public void run() {
        // Runs 3000 ms after a 416 status, even when the alert was skipped.
        parent.activity.gotoIntro();
    }
}
