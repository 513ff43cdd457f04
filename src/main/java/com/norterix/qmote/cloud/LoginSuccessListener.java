/*
 * Marks the owning client as logged in when a login attempt reports code 0, and ignores every
 * other outcome.
 */
package com.norterix.qmote.cloud;

class LoginSuccessListener implements CloudClient.ResultCallback {
    final CloudClient owner;

    LoginSuccessListener(CloudClient pClient) {
        owner = pClient;
    }

    @Override
    public void onResult(int code, String result, String refresh_token) {
        if (code == 0) {
            owner.loggedIn = true;
        }
    }
}
