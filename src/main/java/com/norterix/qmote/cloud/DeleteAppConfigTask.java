/*
 * Calls the cloud endpoint for a button's mobile app config as a Runnable, so it can run off the
 * caller's thread. run builds three query parameters from bdAddress and the client's language,
 * passes them with the client's OAuth token to HttpHelper.deleteWithQuery, and logs the reply.
 */
package com.norterix.qmote.cloud;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.norterix.qmote.util.Logger;

class DeleteAppConfigTask implements Runnable {
	
	final CloudClient service;
	final String bdAddress;
	
	DeleteAppConfigTask(CloudClient service, String bdAddress) {
		this.service = service;
		this.bdAddress = bdAddress;
	}
	
	@Override
	public void run() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("bd_address", bdAddress));
		params.add(new BasicNameValuePair("mobile_type", "android"));
		// The locale and the token are read from service when run executes, not when the task is
		// built, so they reflect the client's state at that moment.
		params.add(new BasicNameValuePair("locale", service.language));
		
		try {
			String result = HttpHelper.deleteWithQuery(service.oauthToken,
					CloudClient.serverUrl + "/api/mobile_apps/config", params);
			Logger.debug("Result of deleteAppConfig:", result);
		} catch (CloudHttpException e) {
			// Both failure paths only log, so the caller never learns whether the call failed and
			// nothing is retried.
			Logger.error("QCloud",	"HttpException for deleteAppConfig:" + e.getMessage());
		} catch (Exception e) {
			Logger.error("QCloud", "Exception for deleteAppConfig" + e.getMessage());
		}
	}
}
