package com.norterix.qmote.cloud2;

import com.android.volley.Response;
import com.norterix.qmote.util.Logger;

import org.json.JSONObject;

class ActionSuccessListener implements Response.Listener<JSONObject> {
	
	final CloudApiClient client;
	final CloudApiClient.ActionCallback callback;
	
	ActionSuccessListener(CloudApiClient client, CloudApiClient.ActionCallback callback) {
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
		// A rejected action reports false with a message, whereas network errors report null. Code
		// 115 takes err_detail and other codes take err_msg; a missing field or result object gives "".
		if(result != null && result) {
			client.notifyAction(true, "", callback);
		} else {
			JSONObject resultObj = jsonResponse.optJSONObject("result");
			if(resultObj == null) resultObj = new JSONObject();
			if(resultObj.optInt("err_no") == 115) {
				client.notifyAction(false, resultObj.optString("err_detail"), callback);
			} else {
				client.notifyAction(false, resultObj.optString("err_msg"), callback);
			}
		}
	}
}
