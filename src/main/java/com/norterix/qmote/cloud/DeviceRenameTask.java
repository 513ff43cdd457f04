/*
 * Renames a device on the cloud by sending a PUT form to /api/device/{deviceId} with the new name
 * and client.language, carrying the OAuth token. The reply is parsed by client.parseResult with a
 * null key. run always ends by passing either that result or a code 2, 3 or 5 failure result to
 * client.notifyResult.
 */
package com.norterix.qmote.cloud;

import java.util.ArrayList;
import java.util.List;

import com.norterix.qmote.cloud.CloudClient.AuthResult;
import com.norterix.qmote.cloud.CloudClient.ResultCallback;
import com.norterix.qmote.util.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

class DeviceRenameTask implements Runnable {
  final CloudClient client;

	final String deviceName; 
  final String deviceId;
  final ResultCallback callback;
  
  DeviceRenameTask(CloudClient client,
                   String deviceName,
                   String deviceId,
                   ResultCallback callback) {
    this.client = client;
    this.deviceName = deviceName;
    this.deviceId = deviceId;
    this.callback = callback;
  }
  
  @Override
  public void run() {
    AuthResult ret;
    
    // The new name goes in the form parameters handed to putForm, while deviceId is joined into
    // the path as is, with no encoding.
    List<NameValuePair> params = new ArrayList<>();
    params.add(new BasicNameValuePair("device_name", deviceName));
    params.add(new BasicNameValuePair("locale", client.language));
    
    String result;
    try {
      result =  HttpHelper.putForm(client.oauthToken, null, CloudClient.serverUrl + "/api/device/" + deviceId, params);
      Logger.info("QCloud", "Result of renameDevice:" + result);
      ret = client.parseResult(result, null);
    } catch (CloudHttpException e) {
      Logger.error("QCloud", "HttpException for renameDevice:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 2;
      ret.message = "Network Error!";
    } catch (JSONException e) {
      Logger.error("QCloud", "JSONException for renameDevice:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 3;
      ret.message = "System Error!";
    } catch (Exception e) {
      Logger.error("QCloud", "Exception for renameDevice:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 5;
      ret.message = "Unknown ERROR!";
    }
    
    client.notifyResult(ret, callback);
  }
}
