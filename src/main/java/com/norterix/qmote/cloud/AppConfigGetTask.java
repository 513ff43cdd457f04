/*
 * Fetches the app configuration for the device named by bdAddress from the cloud and reports it
 * through a callback. run builds a URL-encoded query from bdAddress, a fixed mobile_type of
 * android and client.language, and sends a GET with the client's OAuth token. The reply goes to
 * client.parseResultWithKeys with the keys is_active_config and config. Every path through run
 * reaches client.notifyResult: with the parsed result, or with code 2, 3 or 5 for an HTTP, JSON or
 * other failure.
 */
package com.norterix.qmote.cloud;

import java.util.ArrayList;
import java.util.List;

import com.norterix.qmote.cloud.CloudClient.AuthResult;
import com.norterix.qmote.cloud.CloudClient.ResultCallback;
import com.norterix.qmote.util.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

class AppConfigGetTask implements Runnable {
  final CloudClient client;

	final String bdAddress;
	final ResultCallback callback;

	AppConfigGetTask(CloudClient client, String bdAddress, ResultCallback callback) {
		this.client = client;
		this.bdAddress = bdAddress;
		this.callback = callback;
	}

	@Override
	public void run() {
		String result;
		AuthResult ret;
		// The parameters are built inside the try, so a failure while reading client fields or
		// encoding the query still ends in a code 5 result instead of escaping run.
		try {
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("bd_address", bdAddress));
			params.add(new BasicNameValuePair("mobile_type", "android"));
			params.add(new BasicNameValuePair("locale", client.language));

			// format joins the pairs in list order as name=value with & and percent-encodes them
			// in UTF-8, so bdAddress AA:BB and locale en give
			// bd_address=AA%3ABB&mobile_type=android&locale=en.
			String query = URLEncodedUtils.format(params, "utf-8");

			result = HttpHelper.getWithToken(client.oauthToken, CloudClient.serverUrl + "/api/mobile_apps/config?" + query);
			Logger.info("QCloud", "result for getAppConfig:" + result);
			ret = client.parseResultWithKeys(result, "is_active_config", "config");
		} catch (CloudHttpException e) {
			Logger.error("QCloud", "HttpException for getAppConfig:" + e.getMessage());
			ret = client.new AuthResult();
			ret.code = 2;
			ret.message = "Network Error!";
		} catch (JSONException e) {
			Logger.error("QCloud", "JSONException for getAppConfig:" + e.getMessage());
			ret = client.new AuthResult();
			ret.code = 3;
			ret.message = "System Error!";
		} catch (Exception e) {
			Logger.error("QCloud", "Exception for getAppConfig:" + e.getMessage());
			ret = client.new AuthResult();
			ret.code = 5;
			ret.message = "Unknown ERROR!";
		}

		client.notifyResult(ret, callback);
	}
}
