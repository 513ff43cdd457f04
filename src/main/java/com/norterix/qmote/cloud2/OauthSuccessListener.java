/*
 * Handles the OAuth URL reply. A non-empty authorization_url opens the authorization page through
 * the client and reports true. A missing or empty URL reports null. Only that field decides the
 * outcome; the result field is not read.
 */
package com.norterix.qmote.cloud2;

import com.android.volley.Response;
import com.norterix.qmote.util.Logger;

import org.json.JSONObject;

class OauthSuccessListener implements Response.Listener<JSONObject> {
	
	final CloudApiClient client;
	final CloudApiClient.StatusCallback callback;
	
	OauthSuccessListener(CloudApiClient client, CloudApiClient.StatusCallback callback) {
		this.client = client;
		this.callback = callback;
	}

	@Override
	public void onResponse(JSONObject response) {
		handleResponse(response);
	}
	
	public void handleResponse(JSONObject jsonResponse) {
		Logger.info(CloudApiClient.TAG, jsonResponse.toString());
		Boolean result = null;
		if(!jsonResponse.optString("authorization_url").isEmpty()){
			client.openAuthorizationPage(jsonResponse.optString("authorization_url"));
			result = true;
		}
		client.notifyStatus(result, callback);
	}
}
