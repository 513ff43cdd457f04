/*
 * Requests /api/wemo with a GET that carries the OAuth token and a query holding only the locale,
 * then parses the reply with client.parseResult and the key wemos. The parsed result, or a result
 * with code 2, 3 or 5 when the HTTP call, JSON parsing or anything else fails, is always passed to
 * client.notifyResult. It goes with the callback given at construction.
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

class WemoListTask implements Runnable {
  final CloudClient client;

  final ResultCallback callback;

  WemoListTask(CloudClient cloudClient, ResultCallback callback) {
    client = cloudClient;
    this.callback = callback;
  }
  
  @Override
  public void run() {
    String result;
    AuthResult ret;
    try {
      // Building the query inside the try means a failure here is still reported as a code 5
      // result instead of escaping run.
      List<NameValuePair> params = new ArrayList<>();
      params.add(new BasicNameValuePair("locale", client.language));
      
      // With locale en the query is just locale=en, so the request URL ends in
      // /api/wemo?locale=en.
      String query = URLEncodedUtils.format(params, "utf-8");
      
      result = HttpHelper.getWithToken(client.oauthToken, CloudClient.serverUrl + "/api/wemo?" + query);
      Logger.info("QCloud", "result for get Wemo:" + result);
      ret = client.parseResult(result, "wemos");
    } catch (CloudHttpException e) {
      Logger.error("QCloud", "HttpException for get Wemo:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 2;
      ret.message = "Network Error!";
    } catch (JSONException e) {
      Logger.error("QCloud", "JSONException for get Wemo:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 3;
      ret.message = "System Error!";
    } catch (Exception e) {
      // JSONException is a subclass of Exception, so this general catch must stay after it.
      Logger.error("QCloud", "Exception for get Wemo:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 5;
      ret.message = "Unknown ERROR!";
    }
    
    client.notifyResult(ret, callback);    
  }
}
