/*
 * Runnable posted by CloudApiClient.notifyStatus that passes the stored true, false or null result
 * to the status callback.
 */
package com.norterix.qmote.cloud2;

class StatusCallbackNotifier implements Runnable {
	final CloudApiClient client; 
	final CloudApiClient.StatusCallback callback;
	final Boolean result;

	StatusCallbackNotifier(CloudApiClient client, CloudApiClient.StatusCallback callback, Boolean result) {
		this.client = client;
		this.callback = callback;
		this.result = result;
	}

	@Override
	public void run() {
		this.callback.onResult(this.result);
	}
}
