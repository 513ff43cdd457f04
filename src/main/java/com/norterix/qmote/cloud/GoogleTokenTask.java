/*
 * Exchanges a Google authorization code for an access token and then signs in to the cloud server
 * with it. run posts the code with the authorization_code grant to Google's token endpoint, which
 * the qmote.googleTokenUrl system property can replace. parseAccessToken turns the reply into an
 * AuthResult whose message holds the token on success. A successful exchange continues with
 * loginWithCredentials using the email and the type google. Any failure is reported directly with
 * code 2, 3 or 5.
 */
package com.norterix.qmote.cloud;

import java.util.ArrayList;
import java.util.List;

import com.norterix.qmote.util.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

class GoogleTokenTask implements Runnable {
    final CloudClient client;

    final String authCode;
    final String email;
    final CloudClient.ResultCallback callback;

    GoogleTokenTask(CloudClient client, String authCode, String email,
                    CloudClient.ResultCallback callback) {
        this.client = client;
        this.authCode = authCode;
        this.email = email;
        this.callback = callback;
    }

    @Override
    public void run() {
        String url = System.getProperty("qmote.googleTokenUrl", "https://www.googleapis.com/oauth2/v4/token");
        List<NameValuePair> parameterList = new ArrayList<>();
        parameterList.add(new BasicNameValuePair("grant_type", "authorization_code"));
        parameterList.add(new BasicNameValuePair("code", authCode));
        parameterList.add(new BasicNameValuePair("client_id", "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com"));
        parameterList.add(new BasicNameValuePair("client_secret", "YOUR_GOOGLE_CLIENT_SECRET"));
        CloudClient.AuthResult result;
        try {
            String response = HttpHelper.postForm(url, parameterList);
            Logger.info("QCloud", "Result of getGoogleAccessToken received");
            // On code 0, result.message carries the Google access token rather than readable text.
            result = client.parseAccessToken(response);
        } catch (JSONException jx) {
            Logger.error("QCloud", "JSONException for getGoogleAccessToken:" + jx.getMessage());
            result = client.new AuthResult();
            result.code = 3;
            result.message = "System Error!";
        } catch (CloudHttpException cx) {
            Logger.error("QCloud", "HttpException for getGoogleAccessToken:" + cx.getMessage());
            result = client.new AuthResult();
            result.code = 2;
            result.message = "Network Error!";
        } catch (Exception ex) {
            Logger.error("QCloud", "Exception for getGoogleAccessToken:" + ex.getMessage());
            result = client.new AuthResult();
            result.code = 5;
            result.message = "Unknown ERROR!";
        }
        if (result.code == 0) {
            // Only one branch hands on the callback, so it is not notified twice here.
            // loginWithCredentials gets an empty password and the token as its fourth argument.
            client.loginWithCredentials(email, "google", "", result.message, callback);
        } else {
            client.notifyResult(result, callback);
        }
    }
}
