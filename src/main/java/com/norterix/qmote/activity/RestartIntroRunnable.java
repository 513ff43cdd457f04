/*
 * Delayed task that replaces the platform screen with the intro screen as the root of a fresh
 * task.
 */
package com.norterix.qmote.activity;

import android.content.Intent;

class RestartIntroRunnable implements Runnable {

    final CloudSyncResultHandler resultHandler;

    RestartIntroRunnable(CloudSyncResultHandler handler) {
        resultHandler = handler;
    }

    @Override
    public void run() {
        Intent intent = new Intent(resultHandler.activity.getApplicationContext(), IntroActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity already in the task, so back
        // cannot return to the earlier screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultHandler.activity.startActivity(intent);
        resultHandler.activity.finish();
    }
}
