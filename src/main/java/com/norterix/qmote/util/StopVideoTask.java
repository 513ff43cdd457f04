/*
 * A single shutter-stop request whose status code is dropped, so nothing here tells whether
 * recording ended.
 */
package com.norterix.qmote.util;

import com.norterix.qmote.cloud.HttpHelper;

/**
 * GoPro: releases the shutter, which stops a running video.
 */
class StopVideoTask implements Runnable {
    final ActionUtil actionUtil;

    StopVideoTask(ActionUtil actionUtil) {
        this.actionUtil = actionUtil;
    }

    @Override
    public void run() {
        HttpHelper.getStatusCode(ActionUtil.shutterStopUrl);
    }
}
