/*
 * Polls the keyguard from the thread it runs on and hands the intent to actionUtil.startActivity
 * once the keyguard reads unlocked.
 */
package com.norterix.qmote.util;

import android.app.KeyguardManager;
import android.content.Intent;

/**
 * Behind a secure keyguard, waits up to one minute for the user to unlock, then starts the
 * intent. If the phone stays locked, nothing is started.
 */
class ScreenUnlockTask implements Runnable {
    /**
     * One minute, 60 × 1000 ms, counted from the start of run.
     */
    static final long WAIT_LIMIT_MS = 60 * 1000;

    final ActionUtil actionUtil;
    final KeyguardManager keyguardManager;
    final Intent intent;

    ScreenUnlockTask(ActionUtil actionUtil, KeyguardManager keyguardManager, Intent intent) {
        this.actionUtil = actionUtil;
        this.keyguardManager = keyguardManager;
        this.intent = intent;
    }

    @Override
    public void run() {
        long deadline = System.currentTimeMillis() + WAIT_LIMIT_MS;
        try {
            while (keyguardManager.isKeyguardLocked()) {
                // The deadline is checked only while the phone is still locked, so an unlock seen
                // on any poll wins, even right at the limit. With 500 ms sleeps that is about 120
                // polls.
                if (System.currentTimeMillis() > deadline) {
                    Logger.info("ActionUtil", "still locked, launch dropped");
                    return;
                }
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            // An interrupt gives up the same way the timeout does: nothing is launched.
            Logger.verbose("ActionUtil", e.toString());
            return;
        }
        // Also reached at once, with no wait, when the phone was not locked at the start.
        actionUtil.startActivity(intent);
    }
}
