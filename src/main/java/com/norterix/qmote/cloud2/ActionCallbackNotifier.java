/*
 * Runnable that CloudApiClient.notifyAction posts to its Handler; when the Handler runs it, it
 * hands the stored result and message to the action callback.
 */
package com.norterix.qmote.cloud2;

class ActionCallbackNotifier implements Runnable {
	final CloudApiClient client; 
	final CloudApiClient.ActionCallback callback;
	final Boolean result;
	final String message;

	ActionCallbackNotifier(CloudApiClient client, CloudApiClient.ActionCallback callback, Boolean result, String message) {
		this.client = client;
		this.callback = callback;
		this.result = result;
		this.message = message;
	}

	@Override
	public void run() {
		this.callback.onResult(this.result, this.message);
	}
}
