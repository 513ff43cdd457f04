package com.norterix.qmote.cloud;

import java.util.TimerTask;

import com.norterix.qmote.event.EnabledFlag;

class DelayedEventTask extends TimerTask {
    final CloudWebActivity activity;

    DelayedEventTask(CloudWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        b.a.a.c_2.amd().cJ(new EnabledFlag(false));
    }
}
