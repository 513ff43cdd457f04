/*
 * Revokes a named integration by calling HttpHelper.deleteWithQuery with the client's OAuth token
 * and one locale parameter. The reply is checked by parseResult, so a 416 reply also clears the
 * local login. Network, JSON and other exceptions map to codes 2, 3 and 5, each with a fixed
 * message, and the outcome goes to notifyResult, which drops it when the listener is null.
 */
package com.norterix.qmote.cloud;

import com.norterix.qmote.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

class RevokeIntegrateTask implements Runnable {
    final CloudClient owner;
    final String integrateName;
    final CloudClient.ResultCallback listener;

    RevokeIntegrateTask(CloudClient pClient, String pIntegrateName, CloudClient.ResultCallback pListener) {
        owner = pClient;
        integrateName = pIntegrateName;
        listener = pListener;
    }

    @Override
    public void run() {
        CloudClient.AuthResult result;
        List<NameValuePair> info = new ArrayList<NameValuePair>();
        // Sends the client's language, one of zh-TW, ja or en, as the locale parameter.
        info.add(new BasicNameValuePair("locale", owner.language));
        try {
            String data = HttpHelper.deleteWithQuery(owner.oauthToken, CloudClient.serverUrl + "/api/" + integrateName + "/revoke", info);
            Logger.verbose(CloudClient.TAG, "Result of revokeIntegrate:" + data);
            result = owner.parseResult(data, null);
        } catch (CloudHttpException e) {
            Logger.error(CloudClient.TAG, "HttpException for revokeIntegrate:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 2;
            result.message = "Network Error!";
        } catch (JSONException e) {
            Logger.error(CloudClient.TAG, "JSONException for revokeIntegrate:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 3;
            result.message = "System Error!";
        } catch (Exception e) {
            Logger.error(CloudClient.TAG, "Exception for revokeIntegrate:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 5;
            result.message = "Unknown ERROR!";
        }
        // Every caught outcome reaches this call, so a non-null listener hears exactly once per
        // run.
        owner.notifyResult(result, listener);
    }
}
