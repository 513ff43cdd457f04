/*
 * Creates a new cloud account by posting the email, the password, its confirmation and the
 * client's language to the users endpoint without a token. ChangePasswordTask sends a PUT with a
 * token to the same path, while this is a POST. The parsed reply, or a fixed error result with
 * code 3, 2 or 5, goes to notifyResult. Nothing is stored on the client here.
 */
package com.norterix.qmote.cloud;

import java.util.ArrayList;
import java.util.List;

import com.norterix.qmote.util.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

class SignUpTask implements Runnable {
    final CloudClient client;

    final String email;
    final String password;
    final String confirmPassword;
    final CloudClient.ResultCallback callback;

    SignUpTask(CloudClient client, String email, String password, String confirmPassword,
               CloudClient.ResultCallback callback) {
        this.client = client;
        this.email = email;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.callback = callback;
    }

    @Override
    public void run() {
        CloudClient.AuthResult result;
        List<NameValuePair> parameterList = new ArrayList<>();
        parameterList.add(new BasicNameValuePair("user[email]", email));
        parameterList.add(new BasicNameValuePair("user[password]", password));
        // The task sends both passwords as given and never compares them itself.
        parameterList.add(new BasicNameValuePair("user[password_confirmation]", confirmPassword));
        parameterList.add(new BasicNameValuePair("locale", client.language));

        try {
            String url = CloudClient.serverUrl + "/api/users";
            String res = HttpHelper.postForm(url, parameterList);
            Logger.info("QCloud", "Result of SignUp:" + res);
            result = client.parseResult(res, null);
        } catch (JSONException jx) {
            Logger.error("QCloud", "JSONException for SignUp:" + jx.getMessage());
            result = client.new AuthResult();
            result.code = 3;
            result.message = "System Error!";
        } catch (CloudHttpException cx) {
            Logger.error("QCloud", "HttpException for SignUp:" + cx.getMessage());
            result = client.new AuthResult();
            result.code = 2;
            result.message = "Network Error!";
        } catch (Exception ex) {
            Logger.error("QCloud", "Exception for SignUp:" + ex.getMessage());
            result = client.new AuthResult();
            result.code = 5;
            result.message = "Unknown ERROR!";
        }
        client.notifyResult(result, callback);
    }
}
