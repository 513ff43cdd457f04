/*
 * Error listener for the OAuth URL request: it logs the Volley error and reports null, so the
 * authorization page is not opened.
 */
package com.norterix.qmote.cloud2;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norterix.qmote.util.Logger;

class OauthErrorListener implements Response.ErrorListener {

	final CloudApiClient client;
	final CloudApiClient.StatusCallback callback;
	
	OauthErrorListener(CloudApiClient client, CloudApiClient.StatusCallback callback) {
		this.client = client;
		this.callback = callback;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		Logger.error(CloudApiClient.TAG, error.toString());
		client.notifyStatus(null, callback);
	}
}
