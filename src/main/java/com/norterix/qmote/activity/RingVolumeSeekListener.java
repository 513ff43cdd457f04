/*
 * Lets the user set the ring volume while hearing it. Dragging the seekbar scales the music stream
 * volume, and the activity's ringtone player plays only while the bar is being touched.
 */
package com.norterix.qmote.activity;

import android.media.AudioManager;
import android.widget.SeekBar;

class RingVolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final EditActivity activity;
    final AudioManager audioManager;
    final int maxVolume;

    RingVolumeSeekListener(EditActivity a, AudioManager am, int mv) {
        activity = a;
        audioManager = am;
        maxVolume = mv;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // progress (0 to 100) scales the music stream volume
        int vol = (int) (maxVolume * progress * 0.01);
        // With maxVolume 15 and progress 50, vol is 15 * 50 * 0.01 = 7.5, which the int cast
        // truncates to 7.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Playback starts when touching begins, so volume changes can be heard during the drag.
        activity.ringtonePlayer.start();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The player is paused, not stopped, so the next touch resumes it; RingDismissListener
        // stops and releases it.
        activity.ringtonePlayer.pause();
    }
}
