/*
 * Requests a one-time token for the logged-in user. run posts only the client's language through
 * postFormWithToken, authorized with client.oauthToken, and asks parseResult for the reply's
 * ot_token field. Errors map to 3 for JSON, 2 for HTTP and 5 otherwise. notifyResult reports every
 * outcome.
 */
package com.norterix.qmote.cloud;

import java.util.ArrayList;
import java.util.List;

import com.norterix.qmote.util.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

class OneTimeTokenTask implements Runnable {
    final CloudClient client;
    final CloudClient.ResultCallback callback;

    OneTimeTokenTask(CloudClient client, CloudClient.ResultCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    public void run() {
        CloudClient.AuthResult result;
        List<NameValuePair> parameterList = new ArrayList<>();
        parameterList.add(new BasicNameValuePair("locale", client.language));
        try {
            String url = CloudClient.serverUrl + "/api/users/ot_token";
            String res = HttpHelper.postFormWithToken(client.oauthToken, url, parameterList);
            result = client.parseResult(res, "ot_token");
            // This logs only after parsing has succeeded, so a failed parse logs just the error
            // message.
            Logger.info("QCloud", "Result of getOneTimeToken received");
        } catch (JSONException jx) {
            Logger.error("QCloud", "JSONException for getOneTimeToken:" + jx.getMessage());
            result = client.new AuthResult();
            result.code = 3;
            result.message = "System Error!";
        } catch (CloudHttpException cx) {
            Logger.error("QCloud", "HttpException for getOneTimeToken:" + cx.getMessage());
            result = client.new AuthResult();
            result.code = 2;
            result.message = "Network Error!";
        } catch (Exception ex) {
            Logger.error("QCloud", "Exception for getOneTimeToken:" + ex.getMessage());
            result = client.new AuthResult();
            result.code = 5;
            result.message = "Unknown ERROR!";
        }
        client.notifyResult(result, callback);
    }
}
