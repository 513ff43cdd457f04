/*
 * Logs in to the cloud server and, on success, makes the returned tokens the client's session. run
 * posts the email plus either a password or a type with an external access token to the token
 * endpoint. parseTokenPair yields an AuthResult whose message is the access token and whose
 * refreshToken is the refresh token. A success writes the credentials to the shared client fields
 * and to the QCLOUD_SP preferences, then resends a pending notification token. Every outcome ends
 * in notifyResult.
 */
package com.norterix.qmote.cloud;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import com.norterix.qmote.util.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

class OauthTokenTask implements Runnable {
    final CloudClient client;

    final String email;
    final String type;
    final String password;
    final String accessToken;
    final CloudClient.ResultCallback callback;

    OauthTokenTask(CloudClient client, String email, String type, String password, String accessToken,
                   CloudClient.ResultCallback callback) {
        this.client = client;
        this.email = email;
        this.type = type;
        this.password = password;
        this.accessToken = accessToken;
        this.callback = callback;
    }

    @Override
    public void run() {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("user[email]", email));
        // An empty type means password login; any other type sends type and access_token and no
        // password. type must not be null, because isEmpty is called on it.
        if (type.isEmpty()) {
            parameters.add(new BasicNameValuePair("user[password]", password));
        } else {
            parameters.add(new BasicNameValuePair("type", type));
            parameters.add(new BasicNameValuePair("access_token", accessToken));
        }
        parameters.add(new BasicNameValuePair("locale", client.language));

        CloudClient.AuthResult result;
        try {
            String url = CloudClient.serverUrl + "/api/users/oauth/token";
            String response = HttpHelper.postForm(url, parameters);
            Logger.info("QCloud", "Result of getOauthToken received");
            result = client.parseTokenPair(response);
        } catch (CloudHttpException cx) {
            Logger.error("QCloud", "HttpException for getOauthToken: " + cx.getMessage());
            result = client.new AuthResult();
            result.code = 2;
            result.message = "Network Error!";
        } catch (JSONException jx) {
            Logger.error("QCloud", "JSONException for getOauthToken: " + jx.getMessage());
            result = client.new AuthResult();
            result.message = "Json Error!";
            result.code = 3;
        } catch (Exception ex) {
            Logger.error("QCloud", "Exception for getOauthToken: " + ex.getMessage());
            result = client.new AuthResult();
            result.code = 5;
            result.message = "Unknown ERROR!";
        }
        // The password is kept only in memory: the preference entry is removed, so only email,
        // type and the two tokens persist.
        if (result.code == 0) {
            client.email = email;
            client.password = password;
            client.loginType = type;
            client.oauthToken = result.message;
            client.loggedIn = true;
            client.ctx.getSharedPreferences("QCLOUD_SP", Context.MODE_PRIVATE).edit().putString("email",
                    client.email).putString("type", client.loginType).remove("password").putString(
                    "oauth_token", result.message).putString("oauth_token_refresh", result.refreshToken).apply();

            // Both gcm fields must be non-null because isEmpty is called on them. The token is
            // resent only when both are non-empty, now that client.oauthToken is set.
            if (!client.gcmSent.isEmpty() && !client.gcmToken.isEmpty()) {
                client.sendNotificationToken(client.gcmToken, client.gcmSent);
            }
        }

        client.notifyResult(result, callback);
    }
}
