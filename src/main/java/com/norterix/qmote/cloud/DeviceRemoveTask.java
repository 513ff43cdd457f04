/*
 * Deletes one device record on the cloud by sending a DELETE to /api/device/ followed by deviceId,
 * with the OAuth token and no query parameters. The reply is parsed with client.parseResult and a
 * null key. HTTP, JSON and other failures become codes 2, 3 and 5, and every outcome is handed to
 * client.notifyResult.
 */
package com.norterix.qmote.cloud;

import com.norterix.qmote.cloud.CloudClient.AuthResult;
import com.norterix.qmote.cloud.CloudClient.ResultCallback;
import com.norterix.qmote.util.Logger;
import org.json.JSONException;

class DeviceRemoveTask implements Runnable {
  final CloudClient client;

  final String deviceId;
  final ResultCallback callback;

  DeviceRemoveTask(CloudClient client, String deviceId, ResultCallback callback) {
    this.client = client;
    this.deviceId = deviceId;
    this.callback = callback;
  }

  @Override
  public void run() {
    AuthResult ret;
    String result;

    try {
      // deviceId is appended to the path without encoding, so it must hold only characters valid
      // in a path segment; a null id becomes the literal text null in the URL.
      result = HttpHelper.deleteWithQuery(client.oauthToken, CloudClient.serverUrl + "/api/device/" + deviceId, null);
      Logger.info("QCloud", "Result of removeDevice:" + result);
      ret = client.parseResult(result, null);
    } catch (CloudHttpException e) {
      Logger.error("QCloud", "HttpException for removeDevice:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 2;
      ret.message = "Network Error!";
    } catch (JSONException e) {
      Logger.error("QCloud", "JSONException for removeDevice:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 3;
      ret.message = "System Error!";
    } catch (Exception e) {
      Logger.error("QCloud", "Exception for removeDevice:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 5;
      ret.message = "Unknown ERROR!";
    }

    client.notifyResult(ret, callback);
  }
}
