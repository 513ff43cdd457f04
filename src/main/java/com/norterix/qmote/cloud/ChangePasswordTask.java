/*
 * Changes the signed-in user's password on the cloud server and reports the outcome through the
 * client's notifyResult. run sends the current, new and confirmation passwords plus the client's
 * language as a form PUT. The request is authorized with client.oauthToken, and parseResult turns
 * the reply into an AuthResult. Failures map to fixed codes: 2 for an HTTP error, 3 for unparsable
 * JSON and 5 for anything else. On success a new token request is started with the new password
 * before the callback is notified.
 */
package com.norterix.qmote.cloud;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import com.norterix.qmote.util.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

class ChangePasswordTask implements Runnable {
    final CloudClient client;

    final String currentPassword;
    final String newPassword;
    final String confirmPassword;
    final CloudClient.ResultCallback callback;

    ChangePasswordTask(CloudClient client, String currentPassword, String newPassword,
                       String confirmPassword, CloudClient.ResultCallback callback) {
        this.client = client;
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
        this.confirmPassword = confirmPassword;
        this.callback = callback;
    }

    @Override
    public void run() {
        List<NameValuePair> parameterList = new ArrayList<>();
        parameterList.add(new BasicNameValuePair("user[current_password]", currentPassword));
        parameterList.add(new BasicNameValuePair("user[password]", newPassword));
        parameterList.add(new BasicNameValuePair("user[password_confirmation]", confirmPassword));
        parameterList.add(new BasicNameValuePair("locale", client.language));

        CloudClient.AuthResult result;
        try {
            String url = CloudClient.serverUrl + "/api/users";
            // Uses the token left on the client by an earlier login; the null second argument is
            // passed to putForm as it is.
            String response = HttpHelper.putForm(client.oauthToken, null, url, parameterList);
            Logger.info("QCloud", "Result of changePassword:" + response);
            result = client.parseResult(response, null);
        } catch (CloudHttpException cx) {
            Log.e("QCloud", "HttpException for change:" + cx.getMessage());
            result = client.new AuthResult();
            result.code = 2;
            result.message = "Network Error!";
        } catch (JSONException jx) {
            Logger.error("QCloud", "JSONException for change:" + jx.getMessage());
            result = client.new AuthResult();
            result.code = 3;
            result.message = "System Error!";
        } catch (Exception ex) {
            Logger.error("QCloud", "Exception for change:" + ex.getMessage());
            result = client.new AuthResult();
            result.code = 5;
            result.message = "Unknown ERROR!";
        }
        // Only code 0 counts as success. The new password replaces client.password, any stored
        // password preference is removed, and a token request is issued with the stored email and
        // a null callback, so that request notifies no caller of its own.
        if (result.code == 0) {
            client.password = newPassword;
            client.ctx.getSharedPreferences("QCLOUD_SP", Context.MODE_PRIVATE).edit().remove("password").apply();
            client.getOauthToken(client.email, "", client.password, "", null);
        }
        client.notifyResult(result, callback);
    }
}
