/*
 * Vibrates for one second about every four seconds while the fake-call activity's ringing flag
 * stays set and its ringThread is not interrupted; an interrupt during the sleep also ends the
 * loop.
 */
package com.norterix.qmote.action;

import android.content.Context;
import android.os.Vibrator;

import com.norterix.qmote.util.Logger;

class VibrateThread extends Thread {
    final FakeCallActivity activity;

    VibrateThread (FakeCallActivity activity_)
    {
        super();
        activity = activity_;
    }

    @Override
    public void run ()
    {
        while (activity.ringing && (!activity.ringThread.isInterrupted()))
        {
            ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000);

            try
            {
                Thread.sleep(4000);
            }
            catch (InterruptedException intEx)
            {
                Logger.verbose("FakeCallActivity", intEx.toString());
                break;
            }
        }
    }
}
