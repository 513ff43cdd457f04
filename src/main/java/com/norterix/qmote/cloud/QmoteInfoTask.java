/*
 * Requests /api/device/{qmoteId}/info with a plain GET that carries no OAuth token or locale,
 * parses the reply with client.parseResult and the key color, and passes the result to
 * client.notifyResult. HTTP, JSON and other failures are turned into results with codes 2, 3 and
 * 5, so every path through run reaches the callback.
 */
package com.norterix.qmote.cloud;

import org.json.JSONException;

import com.norterix.qmote.cloud.CloudClient.AuthResult;
import com.norterix.qmote.cloud.CloudClient.ResultCallback;
import com.norterix.qmote.util.Logger;

class QmoteInfoTask implements Runnable {
  final CloudClient client;

	final String qmoteId;
  final ResultCallback callback;
  
  QmoteInfoTask(CloudClient client, String qmoteId, ResultCallback callback) {
    this.client = client;
    this.qmoteId = qmoteId;
    this.callback = callback;
  }
  
  @Override
  public void run() {
    String result;
    AuthResult ret;
    try {
      // qmoteId is joined into the path without encoding; a null id becomes the text null in the
      // URL.
      result = HttpHelper.get(CloudClient.serverUrl + "/api/device/" + qmoteId + "/info");
      Logger.info("QCloud", "result for get qmote info:" + result);
      ret = client.parseResult(result, "color");
    } catch (CloudHttpException e) {
      Logger.error("QCloud", "HttpException for get qmote info:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 2;
      ret.message = "Network Error!";
    } catch (JSONException e) {
      Logger.error("QCloud", "JSONException for get qmote info:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 3;
      ret.message = "System Error!";
    } catch (Exception e) {
      Logger.error("QCloud", "Exception for get qmote info:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 5;
      ret.message = "Unknown ERROR!";
    }
    
    client.notifyResult(ret, callback);    
  }
}
