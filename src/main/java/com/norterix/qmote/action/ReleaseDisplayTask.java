package com.norterix.qmote.action;

/**
 * Releases the virtual display and detaches the image listener so no frames are handled after the
 * projection stops.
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
        }
        // Unregistered last, so this callback gets no further notifications.
        ScreenShotActivity.projection.unregisterCallback(callback);
    }
}
