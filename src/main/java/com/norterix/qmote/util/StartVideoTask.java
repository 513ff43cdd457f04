/*
 * Sends the mode request, then the shutter request, on the running thread. Both status codes are
 * ignored, so the shutter is requested whatever the mode request returned.
 */
package com.norterix.qmote.util;

import com.norterix.qmote.cloud.HttpHelper;

/**
 * GoPro: switches the camera to video mode, then starts recording.
 */
class StartVideoTask implements Runnable {
    final ActionUtil actionUtil;

    StartVideoTask(ActionUtil actionUtil) {
        this.actionUtil = actionUtil;
    }

    @Override
    public void run() {
        HttpHelper.getStatusCode(ActionUtil.cameraModeVideoUrl);
        HttpHelper.getStatusCode(ActionUtil.shutterStartUrl);
    }
}
