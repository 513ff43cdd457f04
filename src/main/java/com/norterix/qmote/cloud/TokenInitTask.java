/*
 * Starts a token request for a device. It posts bd_address and the locale as a form through
 * postForm, which, unlike the other tasks, sends no OAuth token. It parses the reply for "si2" and
 * "feature" into a ValueResult and reports it through the owner's notifyValueResult.
 */
package com.norterix.qmote.cloud;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import com.norterix.qmote.util.Logger;

class TokenInitTask implements Runnable {
    final CloudClient owner;
    final String bdAddress;
    final CloudClient.ValueCallback callback;

    TokenInitTask(CloudClient owner, String bdAddress, CloudClient.ValueCallback callback) {
        this.owner = owner;
        this.bdAddress = bdAddress;
        this.callback = callback;
    }
    @Override
    public void run() {
        CloudClient.ValueResult result = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("bd_address", bdAddress));
        params.add(new BasicNameValuePair("locale", owner.language));
        // postForm takes no token argument, so the request goes out unauthenticated.
        try {
            String tokenRequestInitializeResult = HttpHelper.postForm(CloudClient.serverUrl + "/api/token", params);
            Logger.info("QCloud", "Result of tokenRequestInitialize:" + tokenRequestInitializeResult);

            result = owner.parseValueResult(tokenRequestInitializeResult, "si2", "feature");
        } catch (JSONException e) {
            Logger.error("QCloud", "JSONException for tokenRequestInitialize:" + e.getMessage());
            result = owner.new ValueResult();
            result.code = 3;
            result.value = "System Error!";
        } catch (CloudHttpException e) {
            Logger.error("QCloud", "HttpException for tokenRequestInitialize:" + e.getMessage());
            result = owner.new ValueResult();
            result.code = 2;
            result.value = "Network Error!";
        } catch (Exception e) {
            Logger.error("QCloud", "Exception for tokenRequestInitialize:" + e.getMessage());
            result = owner.new ValueResult();
            result.code = 5;
            result.value = "Unknown ERROR!";
        }
        owner.notifyValueResult(result, callback);
    }
}
