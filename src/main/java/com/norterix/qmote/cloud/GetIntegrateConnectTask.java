/*
 * Fetches the connection status of a named integration with the client's stored OAuth token, on
 * the thread started by CloudClient.getIntegrateConnect. The reply goes through parseResult with
 * no message key, so success yields code 0 with a null message. Transport failures become code 2,
 * JSON failures code 3 and any other exception code 5, each with a fixed message.
 */
package com.norterix.qmote.cloud;

import com.norterix.qmote.util.Logger;

import org.json.JSONException;

class GetIntegrateConnectTask implements Runnable {
    final CloudClient owner;
    final String integrateName;
    final CloudClient.ResultCallback listener;

    GetIntegrateConnectTask(CloudClient pClient, String pIntegrateName, CloudClient.ResultCallback pListener) {
        owner = pClient;
        integrateName = pIntegrateName;
        listener = pListener;
    }

    @Override
    public void run() {
        CloudClient.AuthResult result;
        try {
            String data = HttpHelper.getWithToken(owner.oauthToken, CloudClient.serverUrl + "/api/" + integrateName + "/connect_status");
            Logger.verbose(CloudClient.TAG, "result for getIntegrateConnect:" + data);

            result = owner.parseResult(data, null);
        } catch (CloudHttpException e) {
            Logger.error(CloudClient.TAG, "HttpException for getIntegrateConnect:" + e.getMessage());

            result = owner.new AuthResult();
            result.code = 2;
            result.message = "Network Error!";
        } catch (JSONException e) {
            Logger.error(CloudClient.TAG, "JSONException for getIntegrateConnect:" + e.getMessage());

            result = owner.new AuthResult();
            result.code = 3;
            result.message = "System Error!";
        } catch (Exception e) {
            Logger.error(CloudClient.TAG, "Exception for getIntegrateConnect:" + e.getMessage());

            result = owner.new AuthResult();
            result.code = 5;
            result.message = "Unknown ERROR!";
        }
        // Every caught outcome reaches this call, so a non-null listener hears exactly once per
        // run.
        owner.notifyResult(result, listener);
    }
}
