/*
 * Unregisters the push-notification token from the cloud by sending a DELETE to
 * /api/notification_device with the same four fields the send task posts there: mobile_type,
 * notification_token, device_unique_id and locale. Here the token is read from client.gcmToken
 * when run executes, not passed in. Nothing is reported back: the parsed result is discarded and
 * failures are only logged.
 */
package com.norterix.qmote.cloud;

import java.util.ArrayList;
import java.util.List;

import com.norterix.qmote.util.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

class GcmTokenDeleteTask implements Runnable {
	final CloudClient client;

	GcmTokenDeleteTask(CloudClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("mobile_type", "android"));
		params.add(new BasicNameValuePair("notification_token", client.gcmToken));
		params.add(new BasicNameValuePair("device_unique_id", client.gcmSent));
		params.add(new BasicNameValuePair("locale", client.language));


		String result;
		try {
			result = HttpHelper.deleteWithQuery(client.oauthToken, CloudClient.serverUrl + "/api/notification_device", params);

			Logger.info("QCloud", "Result of deleteGcmToken:" + result);
			client.parseResult(result, null);
		} catch (CloudHttpException e) {
			Logger.error("QCloud", "HttpException for deleteGcmToken:" + e.getMessage());
		} catch (JSONException e) {
			Logger.error("QCloud", "JSONException for deleteGcmToken:" + e.getMessage());
		} catch (Exception e) {
			Logger.error("QCloud", "Exception for deleteGcmToken:" + e.getMessage());
		}
	}
}
