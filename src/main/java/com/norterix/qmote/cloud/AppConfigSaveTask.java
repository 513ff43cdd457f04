/*
 * Uploads a configuration JSON string to the cloud with the client's OAuth token, as a
 * fire-and-forget job. There is no callback, so the caller never learns whether the save worked.
 */
package com.norterix.qmote.cloud;

import org.json.JSONException;

import com.norterix.qmote.util.Logger;

class AppConfigSaveTask implements Runnable {
  final CloudClient client;

	final String configJson;

	AppConfigSaveTask(CloudClient client, String configJson) {
		this.client = client;
		this.configJson = configJson;
	}

	@Override
	public void run() {
		try {
			String result = HttpHelper.postJson(client.oauthToken, CloudClient.serverUrl + "/api/mobile_apps/config", configJson);
			Logger.info("QCloud", "Result of saveAppConfig:" + result);
			// The return value of parseResult is ignored, but a reply that fails to parse still
			// lands in the JSONException log below.
			client.parseResult(result, null);
		} catch (CloudHttpException e) {
			Logger.error("QCloud", "HttpException for saveAppConfig:" + e.getMessage());
		} catch (JSONException e) {
			Logger.error("QCloud", "JSONException for saveAppConfig:" + e.getMessage());
		} catch (Exception e) {
			Logger.error("QCloud", "Exception for saveAppConfig:" + e.getMessage());
		}
	}
}
