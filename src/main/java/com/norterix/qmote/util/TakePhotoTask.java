/*
 * Sends the mode request, then the same shutter URL that StartVideoTask uses, so only the mode
 * request differs between the two tasks. Both status codes are ignored.
 */
package com.norterix.qmote.util;

import com.norterix.qmote.cloud.HttpHelper;

/**
 * GoPro: switches the camera to photo mode, then presses the shutter.
 */
class TakePhotoTask implements Runnable {
    final ActionUtil actionUtil;

    TakePhotoTask(ActionUtil actionUtil) {
        this.actionUtil = actionUtil;
    }

    @Override
    public void run() {
        HttpHelper.getStatusCode(ActionUtil.cameraModePhotoUrl);
        HttpHelper.getStatusCode(ActionUtil.shutterStartUrl);
    }
}
