/*
 * JSON POST request for the OAuth URL that sends only a bearer Authorization header, "Bearer "
 * plus client.accessToken read at send time. A token abc gives "Bearer abc", and Volley's default
 * headers are replaced.
 */
package com.norterix.qmote.cloud2;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class OauthRequest extends JsonObjectRequest {

	final CloudApiClient client;
	
	OauthRequest(CloudApiClient client, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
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
