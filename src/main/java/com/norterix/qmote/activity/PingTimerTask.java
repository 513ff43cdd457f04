/*
 * Timer task that posts an EnabledFlag(false) event on the default event bus each time it runs.
 */
package com.norterix.qmote.activity;

import java.util.TimerTask;

import com.norterix.qmote.event.EnabledFlag;

import de.greenrobot.event.EventBus;

class PingTimerTask extends TimerTask {
    final EditActivity activity;

    PingTimerTask(EditActivity a) {
        activity = a;
    }

    @Override
    public void run() {
        // This runs on the Timer's thread, not the UI thread, so subscribers receive the event
        // through the event bus.
        EventBus.getDefault().post(new EnabledFlag(false));
    }
}
