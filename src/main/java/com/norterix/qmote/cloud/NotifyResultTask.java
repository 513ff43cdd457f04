/*
 * Calls a ResultCallback with an AuthResult's code, message and refresh token when run. This lets
 * the client post the notification to another thread.
 */
package com.norterix.qmote.cloud;

class NotifyResultTask implements Runnable {
    final CloudClient client;
    final CloudClient.ResultCallback callback;
    final CloudClient.AuthResult result;

    NotifyResultTask(CloudClient client, CloudClient.ResultCallback callback,
                     CloudClient.AuthResult result) {
        this.client = client;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        callback.onResult(result.code, result.message, result.refreshToken);
    }
}
