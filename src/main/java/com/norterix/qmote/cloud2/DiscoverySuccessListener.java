/*
 * Handles the discovery reply. It serializes the reply, passes the text through toUtf8, and
 * reparses it with parseNestDevices for the nest channel or parseLights otherwise. It reports the
 * parser's true, or null on a failure; the reply's result field is not checked.
 */
package com.norterix.qmote.cloud2;

import com.android.volley.Response;
import com.norterix.qmote.util.Logger;

import org.json.JSONObject;

class DiscoverySuccessListener implements Response.Listener<JSONObject> {
	
	final CloudApiClient client;
	final CloudApiClient.StatusCallback callback;
	
	DiscoverySuccessListener(CloudApiClient client, CloudApiClient.StatusCallback callback) {
		this.client = client;
		this.callback = callback;
	}

	@Override
	public void onResponse(JSONObject response) {
		handleResponse(response);
	}
	
	public void handleResponse(JSONObject jsonResponse) {
		Logger.info(CloudApiClient.TAG, jsonResponse.toString());
		Boolean result = client.channel.equals("nest") ? client.parseNestDevices(CloudApiClient.toUtf8(jsonResponse.toString())) : client.parseLights(CloudApiClient.toUtf8(jsonResponse.toString()));
		client.notifyStatus(result, callback);
	}
}
