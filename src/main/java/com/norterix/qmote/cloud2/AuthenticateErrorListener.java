/*
 * Error listener for the authenticate request: it logs the Volley error and reports null, the same
 * value a non-zero err_no gives.
 */
package com.norterix.qmote.cloud2;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norterix.qmote.util.Logger;

class AuthenticateErrorListener implements Response.ErrorListener {

	final CloudApiClient client;
	final CloudApiClient.StatusCallback callback;
	
	AuthenticateErrorListener(CloudApiClient client, CloudApiClient.StatusCallback callback) {
		this.client = client;
		this.callback = callback;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		Logger.error(CloudApiClient.TAG, error.toString());
		client.notifyStatus(null, callback);
	}
}
