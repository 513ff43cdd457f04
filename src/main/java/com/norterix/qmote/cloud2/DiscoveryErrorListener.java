/*
 * Error listener for discovery: it logs the Volley error and reports null, the same value a failed
 * reply parse gives.
 */
package com.norterix.qmote.cloud2;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norterix.qmote.util.Logger;

class DiscoveryErrorListener implements Response.ErrorListener {

	final CloudApiClient client;
	final CloudApiClient.StatusCallback callback;
	
	DiscoveryErrorListener(CloudApiClient client, CloudApiClient.StatusCallback callback) {
		this.client = client;
		this.callback = callback;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		Logger.error(CloudApiClient.TAG, error.toString());
		client.notifyStatus(null, callback);
	}
}
