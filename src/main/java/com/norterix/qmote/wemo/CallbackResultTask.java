package com.norterix.qmote.wemo;

class CallbackResultTask implements Runnable {
    final WemoKeyFetcher fetcher;
    final WemoKeyFetcher.Callback callback;
    final Boolean success;
    final String message;

    CallbackResultTask(WemoKeyFetcher fetcher, WemoKeyFetcher.Callback callback, Boolean success, String message) {
        this.fetcher = fetcher;
        this.callback = callback;
        this.success = success;
        this.message = message;
    }

    @Override
    public void run() {
        callback.onResult(success, message);
    }
}
