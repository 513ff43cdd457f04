/*
 * Answers the ringing call, then closes straight away, so it never shows a screen. On API 26 and
 * up it asks TelecomManager to accept the call. On older versions it sends a headset-hook key
 * press through AudioManager. A missing permission ends up as a logged SecurityException instead
 * of a crash.
 */
package com.norterix.qmote.action;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

import com.norterix.qmote.util.Logger;

/**
 * Screen without a view that answers the ringing call and closes at once. API 26 and up use
 * TelecomManager (ANSWER_PHONE_CALLS); older versions press the headset hook as a media key.
 */
public class AnswerCallActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            // acceptRingingCall throws SecurityException without ANSWER_PHONE_CALLS; the catch
            // below turns that into a log line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).acceptRingingCall();
            } else {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // A key press needs both halves, so the down event is followed by the up event for
                // the same key.
                audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
            }
            // This is logged once the request has gone out, not once the call is actually
            // connected.
            Logger.debug("AnswerCallActivity", "answer call");
        } catch (SecurityException e) {
            Logger.error("AnswerCallActivity", e.toString());
        }
        // finish runs on success and on a caught failure alike, so this screen never stays open.
        finish();
    }
}
