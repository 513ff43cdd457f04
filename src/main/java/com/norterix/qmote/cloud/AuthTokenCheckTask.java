/*
 * Checks the stored OAuth token against the cloud user-info endpoint and marks the client logged
 * in when the check passes. run sends client.email, the token and client.language as a query, and
 * also hands the same token to getWithToken. It parses the reply with client.parseResult and a
 * null key, and sets client.loggedIn only when the parsed code is 0. Every outcome, including code
 * 3, 2 or 5 for JSON, HTTP or other failures, goes to client.notifyResult with the callback.
 */
package com.norterix.qmote.cloud;

import java.util.ArrayList;
import java.util.List;

import com.norterix.qmote.cloud.CloudClient.AuthResult;
import com.norterix.qmote.cloud.CloudClient.ResultCallback;
import com.norterix.qmote.util.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

class AuthTokenCheckTask implements Runnable {
  final CloudClient client;

  final ResultCallback callback;

  AuthTokenCheckTask(CloudClient cloudClient, ResultCallback callback) {
    client = cloudClient;
    this.callback = callback;
  }
  
  @Override
  public void run() {
    List<NameValuePair> params = new ArrayList<>();
    params.add(new BasicNameValuePair("user[email]", client.email));
    params.add(new BasicNameValuePair("access_token", client.oauthToken));
    params.add(new BasicNameValuePair("locale", client.language));
    
    String query = URLEncodedUtils.format(params, "utf-8");
    
    String result;
    AuthResult ret;
    try {
      result = HttpHelper.getWithToken(client.oauthToken, CloudClient.serverUrl + "/api/users/info?" + query);
      ret = client.parseResult(result, null);
      // a valid stored token is a login, as after a password login (OauthTokenTask)
      if (ret.code == 0) {
        client.loggedIn = true;
      }
      // The log comes after parseResult, so when a reply fails to parse, its raw text is never
      // logged; only the JSON exception message is.
      Logger.info("QCloud", "Result of checkAuthToken:" + result);
    } catch (JSONException e) {
      Logger.error("QCloud", "ParseResult:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 3;
      ret.message = "System Error!";
    } catch (CloudHttpException e) {
      Logger.error("QCloud", "HttpException for checkAuthToken:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 2;
      ret.message = "Network Error!";
    } catch (Exception e) {
      Logger.error("QCloud", "Exception for checkAuthToken:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 5;
      ret.message = "Unknown ERROR!";
    }
    
    client.notifyResult(ret, callback);
  }
}
