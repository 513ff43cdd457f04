/*
 * Holds static values shared across the camera package and sends camera commands as broadcast
 * intents. Every intent has the action "QmoteCommand" and names its command in the "QmoteAction"
 * extra.
 */
package com.norterix.qmote.camera;

import android.content.Context;
import android.content.Intent;

public class CameraCommands {
    public static String deviceAddress = "";
    public static int clickCode = 0;
    public static int shutterClick;
    public static boolean singleShot = false;

    /**
     * Each send method builds a fresh intent and passes it to sendBroadcast, so every receiver
     * registered for that action gets it. Nothing is returned to the caller.
     */
    public static void sendOpenCommand(Context context) {
        Intent intent = new Intent("QmoteCommand");
        intent.putExtra("QmoteAction", "open");
        context.sendBroadcast(intent);
    }

    public static void sendTakePictureCommand(Context context) {
        Intent intent = new Intent("QmoteCommand");
        intent.putExtra("QmoteAction", "takePicture");
        context.sendBroadcast(intent);
    }

    public static void sendFinishCommand(Context context) {
        Intent intent = new Intent("QmoteCommand");
        intent.putExtra("QmoteAction", "finish");
        context.sendBroadcast(intent);
    }
}
