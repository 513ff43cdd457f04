/*
 * Posts a Wemo JSON document to /api/wemo with the OAuth token and reports the parsed reply
 * through a callback. Unlike the configuration save task, which drops its outcome, this one always
 * turns the reply, or any HTTP, JSON or other failure (codes 2, 3 and 5), into a result. It passes
 * that result to client.notifyResult.
 */
package com.norterix.qmote.cloud;

import org.json.JSONException;

import com.norterix.qmote.cloud.CloudClient.AuthResult;
import com.norterix.qmote.cloud.CloudClient.ResultCallback;
import com.norterix.qmote.util.Logger;

class WemoSaveTask implements Runnable {
  final CloudClient client;

	final String wemoJson;
  final ResultCallback callback;
  
  WemoSaveTask(CloudClient client, String wemoJson, ResultCallback callback) {
    this.client = client;
    this.wemoJson = wemoJson;
    this.callback = callback;
  }
  
  @Override
  public void run() {
    AuthResult ret;
    
    String result;
    try {
      // wemoJson is sent exactly as given; nothing here parses or checks it, so malformed JSON is
      // not caught before the request goes out.
      result = HttpHelper.postJson(client.oauthToken, CloudClient.serverUrl + "/api/wemo", wemoJson);
      Logger.info("QCloud", "Result of saveWemo:" + result);
      ret = client.parseResult(result, null);
    } catch (CloudHttpException e) {
      Logger.error("QCloud", "HttpException for save Wemo:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 2;
      ret.message = "Network Error!";
    } catch (JSONException e) {
      Logger.error("QCloud", "JSONException for save Wemo:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 3;
      ret.message = "System Error!";
    } catch (Exception e) {
      Logger.error("QCloud", "Exception for save Wemo:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 5;
      ret.message = "Unknown ERROR!";
    }
    
    client.notifyResult(ret, callback);    
    
  }
}
