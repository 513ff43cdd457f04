/*
 * Volley error listener for device actions. It logs the error and reports a null result with the
 * error text as message, unlike a server rejection, which reports false.
 */
package com.norterix.qmote.cloud2;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norterix.qmote.util.Logger;

class ActionErrorListener implements Response.ErrorListener {

	final CloudApiClient client;
	final CloudApiClient.ActionCallback callback;
	
	ActionErrorListener(CloudApiClient client, CloudApiClient.ActionCallback callback) {
		this.client = client;
		this.callback = callback;
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		Logger.error(CloudApiClient.TAG, error.toString());
		client.notifyAction(null, error.toString(), callback);
	}
}
