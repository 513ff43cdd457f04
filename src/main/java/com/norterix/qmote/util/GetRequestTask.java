/*
 * A Runnable that asks HttpHelper.getStatusCode for the stored url and logs the url and the status
 * under the ActionUtil tag; nothing is returned to the caller.
 */
package com.norterix.qmote.util;

import com.norterix.qmote.cloud.HttpHelper;

/**
 * Sends the GET of an HTTP-request action; the status is only logged (0 = no response).
 */
class GetRequestTask implements Runnable {
    final ActionUtil actionUtil;
    final String url;

    GetRequestTask(ActionUtil actionUtil, String url) {
        this.actionUtil = actionUtil;
        this.url = url;
    }

    @Override
    public void run() {
        int status = HttpHelper.getStatusCode(url);
        Logger.info("ActionUtil", "GET " + url + " -> " + status);
    }
}
