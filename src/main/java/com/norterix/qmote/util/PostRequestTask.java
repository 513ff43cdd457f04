/*
 * Keeps the URL and a ready-made body and sends them when run, on whatever thread runs it.
 */
package com.norterix.qmote.util;

import com.norterix.qmote.cloud.HttpHelper;

import org.apache.http.entity.StringEntity;

/**
 * Sends the POST of an HTTP-request action with an optional JSON body. HttpHelper logs the reply;
 * a bad URL is logged here so the thread ends quietly.
 */
class PostRequestTask implements Runnable {
    final ActionUtil actionUtil;
    final String url;
    final StringEntity body;

    PostRequestTask(ActionUtil actionUtil, String url, StringEntity body) {
        this.actionUtil = actionUtil;
        this.url = url;
        this.body = body;
    }

    @Override
    public void run() {
        try {
            // Only runtime exceptions are caught here. One that escapes the request is logged
            // rather than ending the thread as uncaught.
            HttpHelper.post(url, body);
        } catch (RuntimeException e) {
            Logger.error("ActionUtil", e.toString());
        }
    }
}
