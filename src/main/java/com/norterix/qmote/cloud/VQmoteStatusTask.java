/*
 * Fetches the purchase status from the cloud server with a GET that carries the OAuth token. It
 * reads "purchase_status" and "expired_at" from the reply through parseResultWithKeys and always
 * reports an AuthResult through the owner's notifyResult.
 */
package com.norterix.qmote.cloud;

import org.json.JSONException;

import com.norterix.qmote.util.Logger;

class VQmoteStatusTask implements Runnable {
    final CloudClient owner;
    final CloudClient.ResultCallback callback;

    VQmoteStatusTask(CloudClient owner, CloudClient.ResultCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }
    @Override
    public void run() {
        CloudClient.AuthResult result = null;
        try {
            String getVQmoteStatusResult = HttpHelper.getWithToken(owner.oauthToken, CloudClient.serverUrl + "/api/v_qmote/status");
            Logger.info("QCloud", "result for getVQmoteStatus:" + getVQmoteStatusResult);

            result = owner.parseResultWithKeys(getVQmoteStatusResult, "purchase_status", "expired_at");
        } catch (CloudHttpException e) {
            Logger.error("QCloud", "HttpException for getVQmoteStatus:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 2;
            result.message = "Network Error!";
        } catch (JSONException e) {
            Logger.error("QCloud", "JSONException for getVQmoteStatus:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 3;
            result.message = "System Error!";
        } catch (Exception e) {
            Logger.error("QCloud", "Exception for getVQmoteStatus:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 5;
            result.message = "Unknown ERROR!";
        }
        owner.notifyResult(result, callback);
    }
}
