/*
 * JSON POST request for device actions that replaces Volley's headers with a single bearer
 * Authorization header. The token is read from the client whenever Volley asks for headers, so a
 * stored token abc is sent as "Bearer abc".
 */
package com.norterix.qmote.cloud2;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class ActionRequest extends JsonObjectRequest {

	final CloudApiClient client;
	
	ActionRequest(CloudApiClient client, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
		this.client = client;
	}
	
	@Override
    public Map<String, String> getHeaders() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("Authorization", "Bearer " + client.accessToken);
        return map;
    }
}
