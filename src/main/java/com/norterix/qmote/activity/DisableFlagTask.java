package com.norterix.qmote.activity;

import de.greenrobot.event.EventBus;

import java.util.TimerTask;

import com.norterix.qmote.event.EnabledFlag;

/**
 * A timer task which posts a disabled {@link EnabledFlag} event.
 */
class DisableFlagTask extends TimerTask {
    final AboutActivity activity;

    DisableFlagTask(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // TimerTask.run executes on the Timer's own thread, not the UI thread.
        EventBus.getDefault().post(new EnabledFlag(false));
    }
}
