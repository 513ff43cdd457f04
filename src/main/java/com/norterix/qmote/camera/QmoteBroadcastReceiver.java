/*
 * Receives broadcasts whose "QmoteAction" extra reports the camera state and copies that state
 * into the application's camera-shown flag. "CameraReady" sets the flag and "CameraClose" clears
 * it. When CameraCommands.singleShot is true, a ready report also sends the take-picture command
 * and schedules ResetCommandTask. A null intent, a missing extra, or any other action is ignored.
 */
package com.norterix.qmote.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.util.Logger;

import java.util.Timer;

public class QmoteBroadcastReceiver extends BroadcastReceiver {

    private final static String TAG = "QmoteBroadcastReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getStringExtra("QmoteAction");
            if (action != null) {
                QApplication myApp = QApplication.getInstance();
                Logger.debug(TAG, "ActionCallback:" + action);
                if (action.equals("CameraReady")) {
                    myApp.setCameraShown(true);
                    // For a single shot, this sends take-picture and schedules
                    // ResetCommandTask after 3 * 1000 ms, using a new Timer each time.
                    if (CameraCommands.singleShot) {
                        CameraCommands.sendTakePictureCommand(context);
                        Timer timer = new Timer();
                        timer.schedule(new ResetCommandTask(this, context), 3 * 1000);
                    }
                } else if (action.equals("CameraClose")) {
                    myApp.setCameraShown(false);
                }
            }
        }
    }
}
