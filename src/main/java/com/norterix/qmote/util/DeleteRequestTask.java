/*
 * A Runnable holding a url and a body that calls HttpHelper.delete once when run. Only
 * RuntimeException is caught and logged under the ActionUtil tag, and nothing is reported back to
 * the caller.
 */
package com.norterix.qmote.util;

import com.norterix.qmote.cloud.HttpHelper;

import org.apache.http.entity.StringEntity;

/**
 * Sends the DELETE of an HTTP-request action; HttpHelper.delete sends no body and logs the reply.
 * A bad URL is logged here so the thread ends quietly.
 */
class DeleteRequestTask implements Runnable {
    final ActionUtil actionUtil;
    final String url;
    final StringEntity body;

    DeleteRequestTask(ActionUtil actionUtil, String url, StringEntity body) {
        this.actionUtil = actionUtil;
        this.url = url;
        this.body = body;
    }

    @Override
    public void run() {
        try {
            HttpHelper.delete(url, body);
        } catch (RuntimeException e) {
            Logger.error("ActionUtil", e.toString());
        }
    }
}
