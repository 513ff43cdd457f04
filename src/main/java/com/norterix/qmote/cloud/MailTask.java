/*
 * Sends one email through the cloud in the logged-in user's name and reports the outcome to a
 * callback. run assembles the form fields, posts them with the OAuth token, and parses the reply
 * with client.parseResult and a null key. It always finishes with client.notifyResult, using code
 * 2, 3 or 5 when the HTTP call, JSON parsing or anything else fails.
 */
package com.norterix.qmote.cloud;

import com.norterix.qmote.R;

import java.util.ArrayList;
import java.util.List;

import com.norterix.qmote.cloud.CloudClient.AuthResult;
import com.norterix.qmote.cloud.CloudClient.ResultCallback;
import com.norterix.qmote.util.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * Sends an email through /api/mail. The subject and the sender line come from string resources on
 * client.ctx.
 */
class MailTask implements Runnable {
  final CloudClient client;
  
  final String recipient; 
  final String body;
  final ResultCallback callback;
  
  MailTask(CloudClient client,
           String recipient,
           String body,
           ResultCallback callback) {
    this.client = client;
    this.recipient = recipient;
    this.body = body;
    this.callback = callback;
  }

  @Override
  public void run() {
    List<NameValuePair> params = new ArrayList<>();
    params.add(new BasicNameValuePair("to", recipient));
    params.add(new BasicNameValuePair("subject", client.ctx.getString(R.string.email_title)));
    // The body is HTML: the sender-line resource, then client.email, then two line breaks, then
    // the caller's text with each \n turned into <br>, so "hi\nthere" is sent as "hi<br>there" and
    // a \r before a \n is left in place. This runs before the try, so a null body or a missing
    // string resource throws out of run and the callback is never called.
    params.add(new BasicNameValuePair("body",
    																	client.ctx.getString(R.string.email_body_from) +
    																  client.email +
    																  "<br><br>" + body.replace("\n", "<br>")));
    params.add(new BasicNameValuePair("locale", client.language));

    String result;
    AuthResult ret;
    try {
      result = HttpHelper.postFormWithToken(client.oauthToken, CloudClient.serverUrl + "/api/mail", params);
      Logger.info("QCloud", "result of mail:" + result);
      ret = client.parseResult(result, null);
    } catch (CloudHttpException e) {
      Logger.error("QCloud", "HttpException for mail:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 2;
      ret.message = "Network Error!";
    } catch (JSONException e) {
      Logger.error("QCloud", "JSONException for mail:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 3;
      ret.message = "System Error!";
    } catch (Exception e) {
      Logger.error("QCloud", "Exception for mail:" + e.getMessage());
      ret = client.new AuthResult();
      ret.code = 5;
      ret.message = "Unknown ERROR!";
    }
    
    client.notifyResult(ret, callback);
  }  
}
