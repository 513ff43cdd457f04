// Stand-in for Google Play services' GoogleSignInResult (the library is not served): a sign-in's
// outcome, successful when it holds an account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        // Success here means an account is present; the library's result reads its Status instead.
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
