package com.norterix.qmote.action;

/**
 * Stops the current projection. Its onStop callback then queues ReleaseDisplayTask, which ends
 * the looper thread; with no projection, this ends it.
 */
class StopProjectionTask implements Runnable {
    final ScreenShotActivity activity;

    StopProjectionTask (ScreenShotActivity activity_)
    {
        activity = activity_;
    }

    @Override
    public void run()
    {
        // Null when permission was never granted.
        if (ScreenShotActivity.projection != null)
        {
            ScreenShotActivity.projection.stop();
        }
        else
        {
            activity.mHandler.getLooper().quitSafely();
        }
    }
}
