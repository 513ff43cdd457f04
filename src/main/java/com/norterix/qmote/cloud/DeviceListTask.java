/*
 * Fetches the user's device list from the cloud server and always reports back through the owner's
 * notifyResult. A GET carrying the OAuth token and a locale query is parsed for its "devices"
 * entry. Any failure becomes an AuthResult whose code gives its kind: 2 for a CloudHttpException,
 * 3 for malformed JSON and 5 for any other exception.
 */
package com.norterix.qmote.cloud;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import com.norterix.qmote.util.Logger;

class DeviceListTask implements Runnable {
    final CloudClient owner;
    final CloudClient.ResultCallback callback;

    DeviceListTask(CloudClient owner, CloudClient.ResultCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }
    @Override
    public void run() {
        CloudClient.AuthResult result = null;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("locale", owner.language));
            // Encodes the parameters as a UTF-8 query string, so a language of "en" gives the URL
            // serverUrl + "/api/device/list?locale=en".
            String query = URLEncodedUtils.format(params, "utf-8");

            String getDeviceListResult = HttpHelper.getWithToken(owner.oauthToken, CloudClient.serverUrl + "/api/device/list?" + query);
            Logger.info("QCloud", "result for getDeviceList:" + getDeviceListResult);

            result = owner.parseResult(getDeviceListResult, "devices");
        } catch (CloudHttpException e) {
            Logger.error("QCloud", "HttpException for getDeviceList:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 2;
            result.message = "Network Error!";
        } catch (JSONException e) {
            Logger.error("QCloud", "JSONException for getDeviceList:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 3;
            result.message = "System Error!";
        } catch (Exception e) {
            Logger.error("QCloud", "Exception for getDeviceList:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 5;
            result.message = "Unknown ERROR!";
        }
        // Each catch builds its own result, so the callback is reached once per run whichever step
        // throws an exception.
        owner.notifyResult(result, callback);
    }
}
