/*
 * Sends a trigger request to /api/trigger as a form post. run always sends device_token,
 * press_pattern, app_type, locale and the phone's current UTC offset. It adds uart_msg,
 * action_from, the push-notification pair and extra_payload only when they are present. The reply
 * is parsed by client.parseResult with a null key, failures become codes 2, 3 and 5, and every
 * path ends in client.notifyResult.
 */
package com.norterix.qmote.cloud;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import com.norterix.qmote.cloud.CloudClient.AuthResult;
import com.norterix.qmote.cloud.CloudClient.ResultCallback;
import com.norterix.qmote.util.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

class TriggerTask implements Runnable {
	final CloudClient client;

	final String deviceToken;
	final int pressPattern;
	final String appType;
	final String uartMsg;
	final String actionFrom;
	final String extraPayload;
	final ResultCallback callback;

	TriggerTask(
		CloudClient client,
		String deviceToken,
		int pressPattern,
		String appType,
		String uartMsg,
		String actionFrom,
		String extraPayload,
		ResultCallback callback)
	{
		this.client = client;
		this.deviceToken = deviceToken;
		this.pressPattern = pressPattern;
		this.appType = appType;
		this.uartMsg = uartMsg;
		this.actionFrom = actionFrom;
		this.extraPayload = extraPayload;
		this.callback = callback;
	}

	@Override
	public void run() {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("device_token", deviceToken));
		params.add(new BasicNameValuePair("press_pattern", String.valueOf(pressPattern)));
		params.add(new BasicNameValuePair("app_type", appType));
		params.add(new BasicNameValuePair("locale", client.language));

		// UTC offset in hours, with minutes as a fraction
		int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		// The offset in force now, daylight saving included. toHours truncates toward zero, so the
		// remainder keeps the sign. +5:30 is 19,800,000 ms, which gives 5 h and 30 min, sent as "5.5". -3:30
		// is -12,600,000 ms, which gives -3 h and -30 min, sent as "-3.5".
		long hours = TimeUnit.MILLISECONDS.toHours(offset);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(offset - TimeUnit.HOURS.toMillis(hours));
		// Float.toString always shows a decimal point, so a whole-hour zone such as +1:00 is sent
		// as "1.0" and UTC as "0.0". For +5:45, 45 / 60.0f is 0.75, so it is sent as "5.75".
		float timezone = (float) hours + minutes / 60.0f;
		params.add(new BasicNameValuePair("time_zone", Float.toString(timezone)));

		// Null optional fields are left out entirely, so the server sees no uart_msg or
		// action_from key at all; an empty string is still sent as an empty value.
		if (uartMsg != null) {
			params.add(new BasicNameValuePair("uart_msg", uartMsg));
		}

		if (actionFrom != null) {
			params.add(new BasicNameValuePair("action_from", actionFrom));
		}

		// TextUtils.isEmpty treats null and "" alike, so mobile_type and notification_token are
		// added together, and only when the client holds a non-empty push token.
		if (!TextUtils.isEmpty(client.gcmToken)) {
			params.add(new BasicNameValuePair("mobile_type", "android"));
			params.add(new BasicNameValuePair("notification_token", client.gcmToken));
		}

		if (extraPayload != null) {
			params.add(new BasicNameValuePair("extra_payload", extraPayload));
		}

		String result;
		AuthResult ret;
		try {
			// postForm receives no OAuth token here, only the URL and the form fields.
			result = HttpHelper.postForm(CloudClient.serverUrl + "/api/trigger", params);
			Logger.info("QCloud", "result of trigger:" + result);
			ret = client.parseResult(result, null);
		} catch (CloudHttpException e) {
			Logger.error("QCloud", "HttpException for trigger:" + e.getMessage());
			ret = client.new AuthResult();
			ret.code = 2;
			ret.message = "Network Error!";
		} catch (JSONException e) {
			Logger.error("QCloud", "JSONException for trigger:" + e.getMessage());
			ret = client.new AuthResult();
			ret.code = 3;
			ret.message = "System Error!";
		} catch (Exception e) {
			Logger.error("QCloud", "Exception for trigger:" + e.getMessage());
			ret = client.new AuthResult();
			ret.code = 5;
			ret.message = "Unknown ERROR!";
		}

		client.notifyResult(ret, callback);
	}
}
