package com.norterix.qmote.camera;

import android.content.Context;

import java.util.TimerTask;

/**
 * Runs on the Timer thread. It broadcasts finish first, then clears singleShot.
 */
class ResetCommandTask extends TimerTask {
    final QmoteBroadcastReceiver receiver;
    final Context context;

    ResetCommandTask(QmoteBroadcastReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }
    @Override
    public void run() {
        CameraCommands.sendFinishCommand(context);
        CameraCommands.singleShot = false;
    }
}
