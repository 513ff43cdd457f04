/*
 * Timer task that posts EnabledFlag(false) on the default EventBus when it fires; it runs on the
 * Timer's thread, not the UI thread.
 */
package com.norterix.qmote.cloud;

import de.greenrobot.event.EventBus;

import java.util.TimerTask;

import com.norterix.qmote.event.EnabledFlag;

class DelayedEventTask extends TimerTask {
    final CloudWebActivity activity;

    DelayedEventTask(CloudWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        EventBus.getDefault().post(new EnabledFlag(false));
    }
}
