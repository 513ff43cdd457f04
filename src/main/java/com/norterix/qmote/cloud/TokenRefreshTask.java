package com.norterix.qmote.cloud;

import com.norterix.qmote.manager.QApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import com.norterix.qmote.util.Logger;

/**
 * Renews a device's tokens. It posts bd_address, the current refresh token and the locale with the
 * OAuth token, and parses "device_token" and "refresh_token" from the reply. On success it stores
 * both tokens in the application's qmoteManager before reporting the ValueResult through
 * notifyValueResult, so the callback runs after storage is updated.
 */
class TokenRefreshTask implements Runnable {
    final CloudClient owner;
    final String bdAddress;
    final String refreshToken;
    final CloudClient.ValueCallback callback;

    TokenRefreshTask(CloudClient owner, String bdAddress, String refreshToken, CloudClient.ValueCallback callback) {
        this.owner = owner;
        this.bdAddress = bdAddress;
        this.refreshToken = refreshToken;
        this.callback = callback;
    }

    @Override
    public void run() {
        CloudClient.ValueResult result = null;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("bd_address", bdAddress));
        params.add(new BasicNameValuePair("refresh_token", refreshToken));
        params.add(new BasicNameValuePair("locale", owner.language));
        try {
            String tokenRefreshResult = HttpHelper.postFormWithToken(owner.oauthToken, CloudClient.serverUrl + "/api/token/refresh", params);
            // the response carries device and refresh tokens, so it is not logged
            Logger.info("QCloud", "Result of tokenRefresh received");

            result = owner.parseValueResult(tokenRefreshResult, "device_token", "refresh_token");
        } catch (CloudHttpException e) {
            Logger.error("QCloud", "HttpException for tokenRefresh:" + e.getMessage());
            result = owner.new ValueResult();
            result.code = 2;
            result.value = "Network Error!";
        } catch (JSONException e) {
            Logger.error("QCloud", "JSONException for tokenRefresh:" + e.getMessage());
            result = owner.new ValueResult();
            result.code = 3;
        } catch (Exception e) {
            Logger.error("QCloud", "Exception for tokenRefresh:" + e.getMessage());
            result = owner.new ValueResult();
            result.code = 5;
            result.value = "Unknown ERROR!";
        }

        // Storage is updated only when the code is 0 and both parsed values are non-null; a
        // partial reply is still reported but changes nothing. The application context must be a
        // QApplication, or the cast throws a ClassCastException that nothing here catches.
        if (result.code == 0) {
            if (result.value != null && result.secondValue != null) {
                Logger.debug("QCloud", "update token");
                ((QApplication)owner.ctx.getApplicationContext()).qmoteManager.setToken(bdAddress, result.value, result.secondValue);
            }
        }
        owner.notifyValueResult(result, callback);
    }
}
