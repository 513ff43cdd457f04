// Stand-in for Google Play services' Auth entry point (the library is not served): the sign-in API
// a client can add, and sign-out.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final Api GOOGLE_SIGN_IN_API = new Api("Auth.GOOGLE_SIGN_IN_API");

    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {
        private SignInApi() {
        }

        /** The account picker's intent; the picker itself is Google's and is not rebuilt here. */
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        /** The picked account travels in the result's extras "email" and "serverAuthCode". */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra("email");
            return new GoogleSignInResult(email == null ? null
                    : new GoogleSignInAccount(email, data.getStringExtra("serverAuthCode")));
        }

        /** No Google account is ever signed in through this stand-in, so there is nothing to clear. */
        public void signOut(GoogleApiClient client) {
        }
    }
}
