/*
 * Revokes the signed-in user's own authorization by calling HttpHelper.deleteWithQuery on the
 * users revoke path with the OAuth token and no query parameters, unlike RevokeIntegrateTask,
 * which sends a locale. The reply goes through parseResult, where a 416 code clears the local
 * login. Exceptions become codes 2, 3 or 5, and the single result is posted through notifyResult.
 */
package com.norterix.qmote.cloud;

import com.norterix.qmote.util.Logger;

import org.json.JSONException;

class RevokeTask implements Runnable {
    final CloudClient owner;
    final CloudClient.ResultCallback listener;

    RevokeTask(CloudClient pClient, CloudClient.ResultCallback pListener) {
        owner = pClient;
        listener = pListener;
    }

    @Override
    public void run() {
        CloudClient.AuthResult result;
        try {
            String data = HttpHelper.deleteWithQuery(owner.oauthToken, CloudClient.serverUrl + "/api/users/revoke", null);
            Logger.verbose(CloudClient.TAG, "Result of revoke:" + data);
            result = owner.parseResult(data, null);
        } catch (CloudHttpException e) {
            Logger.error(CloudClient.TAG, "HttpException for revoke:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 2;
            result.message = "Network Error!";
        } catch (JSONException e) {
            Logger.error(CloudClient.TAG, "JSONException for revoke:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 3;
            result.message = "System Error!";
        } catch (Exception e) {
            Logger.error(CloudClient.TAG, "Exception for revoke:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 5;
            result.message = "Unknown ERROR!";
        }
        owner.notifyResult(result, listener);
    }
}
