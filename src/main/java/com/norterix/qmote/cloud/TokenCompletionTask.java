/*
 * Completes a token request for a device. It posts bd_address, scope, sr2 and the locale as a form
 * with the OAuth token. It then parses the reply for "device_token" and "refresh_token" into a
 * ValueResult and passes that to the owner's notifyValueResult. Unlike TokenRefreshTask, it stores
 * nothing itself and leaves the tokens to the callback.
 */
package com.norterix.qmote.cloud;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import com.norterix.qmote.util.Logger;

class TokenCompletionTask implements Runnable {
    final CloudClient owner;
    final String bdAddress;
    final String scope;
    final String sr2Value;
    final CloudClient.ValueCallback callback;

    TokenCompletionTask(CloudClient owner, String bdAddress, String scope, String sr2Value, CloudClient.ValueCallback callback) {
        this.owner = owner;
        this.bdAddress = bdAddress;
        this.scope = scope;
        this.sr2Value = sr2Value;
        this.callback = callback;
    }
    @Override
    public void run() {
        CloudClient.ValueResult result = null;

        // The four fields are sent as form fields in the order added, with each value exactly as
        // passed to the constructor.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("bd_address", bdAddress));
        params.add(new BasicNameValuePair("scope", scope));
        params.add(new BasicNameValuePair("sr2", sr2Value));
        params.add(new BasicNameValuePair("locale", owner.language));
        try {
            String tokenRequestCompletionResult = HttpHelper.postFormWithToken(owner.oauthToken, CloudClient.serverUrl + "/api/token_complete", params);
            // the response carries device and refresh tokens, so it is not logged
            Logger.info("QCloud", "Result of tokenCompletion received");

            result = owner.parseValueResult(tokenRequestCompletionResult, "device_token", "refresh_token");
        } catch (CloudHttpException e) {
            Logger.error("QCloud", "HttpException for tokenCompletion:" + e.getMessage());
            result = owner.new ValueResult();
            result.code = 2;
            result.value = "Network Error!";
        } catch (JSONException e) {
            Logger.error("QCloud", "JSONException for tokenCompletion:" + e.getMessage());
            result = owner.new ValueResult();
            result.code = 3;
        } catch (Exception e) {
            Logger.error("QCloud", "Exception for tokenCompletion:" + e.getMessage());
            result = owner.new ValueResult();
            result.code = 5;
            result.value = "Unknown ERROR!";
        }

        // Each path has set result by here, so the callback hears once per run whether the request
        // succeeded or failed.
        owner.notifyValueResult(result, callback);
    }
}
