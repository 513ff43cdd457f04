/*
 * Handles the unlink reply by passing its result field through isResultOk. The callback gets true
 * only when err_no is 0, and null for other codes, a missing field or bad JSON.
 */
package com.norterix.qmote.cloud2;

import com.android.volley.Response;
import com.norterix.qmote.util.Logger;

import org.json.JSONObject;

class UnlinkSuccessListener implements Response.Listener<JSONObject> {
	
	final CloudApiClient client;
	final CloudApiClient.StatusCallback callback;
	
	UnlinkSuccessListener(CloudApiClient client, CloudApiClient.StatusCallback callback) {
		this.client = client;
		this.callback = callback;
	}

	@Override
	public void onResponse(JSONObject response) {
		handleResponse(response);
	}
	
	public void handleResponse(JSONObject jsonResponse) {
		Logger.info(CloudApiClient.TAG, jsonResponse.toString());
		Boolean result = client.isResultOk(jsonResponse.optString("result"));
		client.notifyStatus(result, callback);
	}
}
