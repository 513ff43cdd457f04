/*
 * Signs the user out on the server with a DELETE that carries the email and locale as query
 * parameters, then clears the locally stored personal data.
 */
package com.norterix.qmote.cloud;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.norterix.qmote.util.Logger;

class LogoutTask implements Runnable {
    final CloudClient owner;

    LogoutTask(CloudClient owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("auth_email", owner.email));
        params.add(new BasicNameValuePair("locale", owner.language));
        // Failures are only logged and no callback exists, so clearPersonalData runs even when the
        // server call fails.
        try {
            String result = HttpHelper.deleteWithQuery(owner.oauthToken, CloudClient.serverUrl + "/api/users/sign_out", params);
            Logger.info("QCloud", "Result of logout:" + result);
        } catch (CloudHttpException e) {
            Logger.error("QCloud", "HttpException for Logout:" + e.getMessage());
        } catch (Exception e) {
            Logger.error("QCloud", "Exception for Logout:" + e.getMessage());
        }
        owner.clearPersonalData();
    }
}
