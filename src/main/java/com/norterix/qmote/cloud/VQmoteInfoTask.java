/*
 * Fetches the user's virtual-device information from the cloud server with a GET that carries the
 * OAuth token. It reads "bd_address" and "expired_at" from the reply through parseResultWithKeys
 * and always reports an AuthResult through the owner's notifyResult.
 */
package com.norterix.qmote.cloud;

import org.json.JSONException;

import com.norterix.qmote.util.Logger;

class VQmoteInfoTask implements Runnable {
    final CloudClient owner;
    final CloudClient.ResultCallback callback;

    VQmoteInfoTask(CloudClient owner, CloudClient.ResultCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }
    @Override
    public void run() {
        CloudClient.AuthResult result = null;
        try {
            String getVQmoteResult = HttpHelper.getWithToken(owner.oauthToken, CloudClient.serverUrl + "/api/v_qmote/info");
            Logger.info("QCloud", "result for getVQmote:" + getVQmoteResult);

            result = owner.parseResultWithKeys(getVQmoteResult, "bd_address", "expired_at");
        } catch (CloudHttpException e) {
            Logger.error("QCloud", "HttpException for getVQmote:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 2;
            result.message = "Network Error!";
        } catch (JSONException e) {
            Logger.error("QCloud", "JSONException for getVQmote:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 3;
            result.message = "System Error!";
        } catch (Exception e) {
            Logger.error("QCloud", "Exception for getVQmote:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 5;
            result.message = "Unknown ERROR!";
        }
        owner.notifyResult(result, callback);
    }
}
