/*
 * Fetches the pattern log for one app type from the cloud and hands it to a callback. run encodes
 * app_type and locale into a query and sends a GET with the OAuth token. It parses the reply with
 * client.parseResult, passing the key pattern_log where most other tasks pass null. Each outcome
 * reaches client.notifyResult: the parsed result, or a result carrying code 2 for an HTTP failure,
 * 3 for bad JSON or 5 for anything else.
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

class PatternLogTask implements Runnable {
  final CloudClient client;

  final String appType;
  final ResultCallback callback;

  PatternLogTask(CloudClient client, String appType, ResultCallback callback) {
    this.client = client;
    this.appType = appType;
    this.callback = callback;
  }

  @Override
  public void run() {
    String result;
    AuthResult ret;
    try {
      List<NameValuePair> params = new ArrayList<>();
      params.add(new BasicNameValuePair("app_type", appType));
      params.add(new BasicNameValuePair("locale", client.language));

      // Pairs are joined in list order and form-encoded in UTF-8, so app_type x and locale en give
      // app_type=x&locale=en.
      String query = URLEncodedUtils.format(params, "utf-8");

      result = HttpHelper.getWithToken(client.oauthToken, CloudClient.serverUrl + "/api/pattern_log?" + query);

      Logger.info("QCloud", "result of pattern log:" + result);
      ret = client.parseResult(result, "pattern_log");
    } catch (CloudHttpException e) {
      Logger.error("QCloud", "HttpException for pattern log:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 2;
      ret.message = "Network Error!";
    } catch (JSONException e) {
      Logger.error("QCloud", "JSONException for pattern log:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 3;
      ret.message = "System Error!";
    } catch (Exception e) {
      // Kept after the JSONException catch because JSONException is a subclass of Exception.
      Logger.error("QCloud", "Exception for pattern log:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 5;
      ret.message = "Unknown ERROR!";
    }

    client.notifyResult(ret, callback);
  }
}
