/*
 * Runs on its own thread and sleeps in 500 ms steps for as long as TelephonyManager reports
 * ringing.
 */
package com.norterix.qmote.util;

import android.media.AudioManager;
import android.telephony.TelephonyManager;

/**
 * Waits until the phone stops ringing, then turns the ringer, silenced for this call, back to
 * normal.
 */
class SilenceRingTask implements Runnable {
    final ActionUtil actionUtil;
    final TelephonyManager telephonyManager;
    final AudioManager audioManager;

    SilenceRingTask(ActionUtil actionUtil, TelephonyManager telephonyManager, AudioManager audioManager) {
        this.actionUtil = actionUtil;
        this.telephonyManager = telephonyManager;
        this.audioManager = audioManager;
    }

    @Override
    public void run() {
        try {
            // If the call is already not ringing, the loop is skipped and the ringer is set at
            // once.
            while (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            // An interrupt only cuts the wait short; the ringer is still set below.
            Logger.verbose("ActionUtil", e.toString());
        }
        // Always set to normal, not to whatever mode the phone had before it was silenced.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Logger.debug("ActionUtil", "ringer restored");
    }
}
