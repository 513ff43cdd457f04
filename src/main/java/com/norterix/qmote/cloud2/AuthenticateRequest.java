/*
 * JSON POST request for authentication that sends only an Authorization header built as "Bearer "
 * plus client.accessToken, read each time Volley builds headers. A client holding token abc sends
 * "Bearer abc".
 */
package com.norterix.qmote.cloud2;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class AuthenticateRequest extends JsonObjectRequest {

	final CloudApiClient client;
	
	AuthenticateRequest(CloudApiClient client, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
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
