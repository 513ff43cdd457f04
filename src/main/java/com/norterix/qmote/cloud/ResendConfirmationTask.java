/*
 * Asks the cloud server to resend the account confirmation for an email address. run posts the
 * address and the client's language without a token, and parses the reply with parseResult.
 * Failures become codes 3 for JSON, 2 for HTTP and 5 otherwise, and every outcome is passed to
 * notifyResult.
 */
package com.norterix.qmote.cloud;

import java.util.ArrayList;
import java.util.List;

import com.norterix.qmote.util.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

class ResendConfirmationTask implements Runnable {
    final CloudClient client;

    final String email;
    final CloudClient.ResultCallback callback;

    ResendConfirmationTask(CloudClient client, String email,
                           CloudClient.ResultCallback callback) {
        this.client = client;
        this.email = email;
        this.callback = callback;
    }

    @Override
    public void run() {
        List<NameValuePair> parameterList = new ArrayList<>();
        parameterList.add(new BasicNameValuePair("user[email]", email));
        parameterList.add(new BasicNameValuePair("locale", client.language));

        CloudClient.AuthResult result;
        try {
            String url = CloudClient.serverUrl + "/api/users/confirmation";
            String respone = HttpHelper.postForm(url, parameterList);
            // The raw reply is logged only after parseResult succeeds, so for an unparsable reply
            // only the exception message reaches the log.
            result = client.parseResult(respone, null);
            Logger.info("QCloud", "Result of Resent:" + respone);
        } catch (JSONException jx) {
            Logger.error("QCloud", "JSONException for Resent:" + jx.getMessage());
            result = client.new AuthResult();
            result.code = 3;
            result.message = "System Error!";
        } catch (CloudHttpException cx) {
            Logger.error("QCloud", "HttpException for Resent:" + cx.getMessage());
            result = client.new AuthResult();
            result.code = 2;
            result.message = "Network Error!";
        } catch (Exception ex) {
            Logger.error("QCloud", "Exception for Resent:" + ex.getMessage());
            result = client.new AuthResult();
            result.code = 5;
            result.message = "Unknown ERROR!";
        }
        client.notifyResult(result, callback);
    }
}
