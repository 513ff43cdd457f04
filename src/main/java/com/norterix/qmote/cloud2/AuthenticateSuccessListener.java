/*
 * Handles the authenticate reply by passing its result field through isResultOk. The callback gets
 * true for err_no 0 and null for any other code, a missing field or unparsable JSON; it never gets
 * false.
 */
package com.norterix.qmote.cloud2;

import com.android.volley.Response;
import com.norterix.qmote.util.Logger;

import org.json.JSONObject;

class AuthenticateSuccessListener implements Response.Listener<JSONObject> {
	
	final CloudApiClient client;
	final CloudApiClient.StatusCallback callback;
	
	AuthenticateSuccessListener(CloudApiClient client, CloudApiClient.StatusCallback callback) {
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
