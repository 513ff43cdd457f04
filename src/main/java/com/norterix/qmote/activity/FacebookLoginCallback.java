/*
 * Bridges a Facebook login to SignUpActivity: a successful login starts an async Graph me request,
 * and FacebookEmailCallback handles the returned email.
 */
package com.norterix.qmote.activity;

import android.os.Bundle;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginResult;
import com.norterix.qmote.util.Logger;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    final SignUpActivity activity;

    FacebookLoginCallback(final SignUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        Logger.logDebug("SignUpActivity", "facebookCallback:" + loginResult.toString());
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                new FacebookEmailCallback(this, loginResult));
        Bundle parameters = new Bundle();
        // The request asks for the email field alone.
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Cancel and error leave the sign-up screen unchanged.
     */
    @Override
    public void onCancel() {
        // do nothing
    }

    @Override
    public void onError(FacebookException exception) {
        // do nothing
    }
}
