/*
 * Receives the Graph response for the signed-in user's email. Without an email it logs out of
 * Facebook and shows an error; with one it shows loading, sets the sign-in type to 1 and logs in
 * to the cloud with the email and the Facebook access token.
 */
package com.norterix.qmote.activity;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;

import org.json.JSONObject;

class FacebookEmailCallback implements GraphRequest.GraphJSONObjectCallback {
    final FacebookLoginCallback parent;
    final LoginResult session;

    FacebookEmailCallback(FacebookLoginCallback parent, LoginResult session) {
        this.parent = parent;
        this.session = session;
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        // optString gives an empty string for a missing field, so the isEmpty check covers both an
        // absent and a blank email.
        String email = object.optString("email");
        if (email.isEmpty()) {
            parent.activity.app.cloudService.logoutFacebook();
            Logger.showMessage(parent.activity.mContext, R.string.fb_login_error, R.string.fb_login_error_content);
        } else {
            Logger.logInfo("SignUpActivity", object.optString("email"));
            parent.activity.loadingDialog = Logger.showLoading(parent.activity.loadingDialog, parent.activity);
            parent.activity.signInType = 1;
            // The result of the cloud login goes to the activity's authCallback.
            parent.activity.app.cloudService.loginWithCredentials(email, "facebook", "",
                    session.getAccessToken().getToken(), parent.activity.authCallback);
        }
    }
}
