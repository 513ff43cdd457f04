/*
 * Error listener for the activation request: it logs the Volley error and reports null, marking a
 * transport failure rather than a not-activated answer.
 */
package com.norterix.qmote.cloud2;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norterix.qmote.util.Logger;

class ActivateErrorListener implements Response.ErrorListener {

	final CloudApiClient client;
	final CloudApiClient.StatusCallback callback;
	
	ActivateErrorListener(CloudApiClient client, CloudApiClient.StatusCallback callback) {
		this.client = client;
		this.callback = callback;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		Logger.error(CloudApiClient.TAG, error.toString());
		client.notifyStatus(null, callback);
	}
}
