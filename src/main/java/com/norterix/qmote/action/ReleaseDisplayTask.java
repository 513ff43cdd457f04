package com.norterix.qmote.action;

/**
 * Releases the virtual display, detaches the image listener and closes the reader so no frames are
 * handled after the projection stops, then ends the looper thread it runs on.
 */
class ReleaseDisplayTask implements Runnable
{
    final ScreenShotActivity.ProjectionCallback callback;

    ReleaseDisplayTask (ScreenShotActivity.ProjectionCallback callback_)
    {
        callback = callback_;
    }

    @Override
    public void run()
    {
        if (callback.activity.virtualDisplay != null)
        {
            callback.activity.virtualDisplay.release();
        }

        if (callback.activity.imageReader != null)
        {
            callback.activity.imageReader.setOnImageAvailableListener(null, null);
            callback.activity.imageReader.close();
        }
        // Unregistered after the releases, so this callback gets no further notifications.
        ScreenShotActivity.projection.unregisterCallback(callback);
        callback.activity.mHandler.getLooper().quitSafely();
    }
}
