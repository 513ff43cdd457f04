/*
 * When the ring-test dialog closes, it stops and releases the ringtone player and restores the
 * music volume that was saved before the test.
 */
package com.norterix.qmote.activity;

import android.content.DialogInterface;
import android.media.AudioManager;

import com.norterix.qmote.util.Logger;

class RingDismissListener implements DialogInterface.OnDismissListener {
    final EditActivity activity;
    final AudioManager audioManager;
    /**
     * The music stream volume from before the dialog adjusted it, written back on dismissal.
     */
    final int originalVolume;

    RingDismissListener(EditActivity a, AudioManager am, int ov) {
        activity = a;
        audioManager = am;
        originalVolume = ov;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // stop and release the player, then restore the original volume
        Logger.debug("EditActivity", "dismiss stop ring");
        // Stop comes before release, and the field is then set to null so the released player is
        // not used again through the activity.
        activity.ringtonePlayer.stop();
        activity.ringtonePlayer.release();
        activity.ringtonePlayer = null;
        // Flag 0 restores the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }
}
