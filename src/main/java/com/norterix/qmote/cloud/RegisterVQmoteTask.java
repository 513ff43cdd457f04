/*
 * Registers a purchase with the cloud server and reports the result through the owner's
 * notifyResult. The purchase token and locale are posted as a form with the OAuth token, and the
 * reply goes to parseResult. A failure becomes an AuthResult with a short message: code 3 for
 * malformed JSON, 2 for a CloudHttpException and 5 for any other exception.
 */
package com.norterix.qmote.cloud;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import com.norterix.qmote.util.Logger;

class RegisterVQmoteTask implements Runnable {
    final CloudClient owner;
    final String purchaseToken;
    final CloudClient.ResultCallback callback;

    RegisterVQmoteTask(CloudClient owner, String purchaseToken, CloudClient.ResultCallback callback) {
        this.owner = owner;
        this.purchaseToken = purchaseToken;
        this.callback = callback;
    }
    @Override
    public void run() {
        CloudClient.AuthResult result = null;

        List<NameValuePair> nvps3 = new ArrayList<NameValuePair>();
        nvps3.add(new BasicNameValuePair("locale", owner.language));
        nvps3.add(new BasicNameValuePair("purchase_token", purchaseToken));

        // DeviceListTask lists these two catches in the opposite order and both orders compile, so
        // neither exception type extends the other. Only the general Exception catch has to come
        // last.
        try {
            String registerBuyVQResult = HttpHelper.postFormWithToken(owner.oauthToken, CloudClient.serverUrl + "/api/v_qmote/register", nvps3);
            Logger.info("QCloud", "Result of registerBuyVQmote:" + registerBuyVQResult);

            result = owner.parseResult(registerBuyVQResult, null);
        } catch (JSONException e) {
            Logger.error("QCloud", "JSONException for registerBuyVQmote:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 3;
            result.message = "System Error!";
        } catch (CloudHttpException e) {
            Logger.error("QCloud", "HttpException for registerBuyVQmote:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 2;
            result.message = "Network Error!";
        } catch (Exception e) {
            Logger.error("QCloud", "Exception for registerBuyVQmote:" + e.getMessage());
            result = owner.new AuthResult();
            result.code = 5;
            result.message = "Unknown ERROR!";
        }
        // Every catch assigns a new result before this call, so the callback runs once per run
        // whatever throws.
        owner.notifyResult(result, callback);
    }
}
