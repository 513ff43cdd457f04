/*
 * Handles the activation reply. When its result field has err_no 0, the callback gets the
 * top-level activated flag, or false if that flag is missing. Otherwise it gets the null that
 * isResultOk returns, so false here always means "not activated" and never an error.
 */
package com.norterix.qmote.cloud2;

import com.android.volley.Response;
import com.norterix.qmote.util.Logger;

import org.json.JSONObject;

class ActivateSuccessListener implements Response.Listener<JSONObject> {
	
	final CloudApiClient client;
	final CloudApiClient.StatusCallback callback;
	
	ActivateSuccessListener(CloudApiClient client, CloudApiClient.StatusCallback callback) {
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
		if(result != null && result) {
			client.notifyStatus(jsonResponse.optBoolean("activated"), callback);
		} else {
			client.notifyStatus(result, callback);
		}
	}
}
