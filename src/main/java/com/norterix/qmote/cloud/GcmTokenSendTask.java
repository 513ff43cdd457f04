/*
 * Registers a push-notification token with the cloud by posting a form to /api/notification_device
 * with the OAuth token. The token comes from the constructor, not from client.gcmToken, while
 * device_unique_id and locale are read from client.gcmSent and client.language when run executes.
 * There is no callback: the parsed result is dropped and any HTTP, JSON or other failure is only
 * logged.
 */
package com.norterix.qmote.cloud;

import java.util.ArrayList;
import java.util.List;

import com.norterix.qmote.util.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

class GcmTokenSendTask implements Runnable {
	final CloudClient client;

	final String notificationToken;

	GcmTokenSendTask(CloudClient client, String notificationToken) {
		this.client = client;
		this.notificationToken = notificationToken;
	}

	@Override
	public void run() {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("mobile_type", "android"));
		params.add(new BasicNameValuePair("notification_token", notificationToken));
		params.add(new BasicNameValuePair("device_unique_id", client.gcmSent));
		params.add(new BasicNameValuePair("locale", client.language));


		String result;
		try {
			result = HttpHelper.postFormWithToken(client.oauthToken, CloudClient.serverUrl + "/api/notification_device", params);

			Logger.info("QCloud", "Result of sendGcmToken:" + result);
			client.parseResult(result, null);
		} catch (CloudHttpException e) {
			Logger.error("QCloud", "HttpException for sendGcmToken:" + e.getMessage());
		} catch (JSONException e) {
			Logger.error("QCloud", "JSONException for sendGcmToken:" + e.getMessage());
		} catch (Exception e) {
			Logger.error("QCloud", "Exception for sendGcmToken:" + e.getMessage());
		}
	}
}
