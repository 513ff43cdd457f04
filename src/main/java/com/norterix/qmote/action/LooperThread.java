/*
 * Gives the screenshot activity a Handler on this thread's message loop, which runs until that
 * looper is quit.
 */
package com.norterix.qmote.action;

import android.os.Handler;
import android.os.Looper;

class LooperThread extends Thread
{
    final ScreenShotActivity activity;

    LooperThread (ScreenShotActivity activity_)
    {
        super();
        activity = activity_;
    }

    public void run ()
    {
        Looper.prepare();
        activity.mHandler = new Handler();
        Looper.loop();
    }
}
