package com.norterix.qmote.action;

/**
 * Stops the current projection. Its onStop callback then queues ReleaseDisplayTask.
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
    }
}
