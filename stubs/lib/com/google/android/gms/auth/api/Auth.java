// Stand-in for Google Play services' Auth entry point (the library is not served): the sign-in API
// a client can add, and sign-out.
package com.google.android.gms.auth.api;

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

        /** No Google account is ever signed in through this stand-in, so there is nothing to clear. */
        public void signOut(GoogleApiClient client) {
        }
    }
}
