/*
 * Runnable that stops the Ringtone captured at construction each time it runs, on whatever thread
 * runs it.
 */
package com.norterix.qmote;

import android.media.Ringtone;

class RingtoneStopTask implements Runnable {
    final QService.TokenSession owner;
    final Ringtone ringtone;

    RingtoneStopTask(QService.TokenSession session, Ringtone ringtone) {
        this.owner = session;
        this.ringtone = ringtone;
    }

    @Override
    public void run() {
        this.ringtone.stop();
    }
}
