/*
 * Create-account or log-in screen, with the mode taken from the "type" extra, default 2. Each
 * e-mail action calls cloudService, and the loading dialog appears only when that call accepts the
 * input (returns 0). Otherwise a blank-field message is shown, because no callback would come to
 * dismiss the dialog. Facebook results go through callbackManager and FacebookLoginCallback.
 * Google results come back in onActivityResult and are exchanged through getGoogleAccessToken.
 * signInType is set before each attempt so a failure can tell which provider to sign out of, and a
 * success leads to goToMain.
 */
package com.norterix.qmote.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.norterix.qmote.R;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.util.LoadingDialog;
import com.norterix.qmote.util.Logger;

import java.util.Arrays;

/**
 * Create-account ("type" 1) or log-in ("type" 2) screen started from the intro. E-mail log in,
 * Facebook and Google log in all end in authCallback (SignUpCloudCallback).
 */
public class SignUpActivity extends Activity implements View.OnClickListener {
    private final static String TAG = "SignUpActivity";
    /**
     * Separates Google's sign-in result from Facebook's results in onActivityResult.
     */
    private final static int REQUEST_GOOGLE_SIGN_IN = 9001;

    QApplication app;
    Context mContext;
    LoadingDialog loadingDialog = null;
    EditText emailInput, passwordInput, confirmInput;
    // 0 e-mail, 1 Facebook, 2 Google: tells SignUpCloudCallback which provider to log out on failure
    int signInType = 0;
    /**
     * Built once in onCreate and shared by e-mail log in and Google log in.
     */
    CloudClient.ResultCallback authCallback;

    private int type;
    private CallbackManager callbackManager;
    private GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        mContext = this;
        app = (QApplication) getApplication();
        // A missing extra gives 2, so the screen defaults to log in.
        type = getIntent().getIntExtra("type", 2);
        authCallback = new SignUpCloudCallback(this);

        // callbackManager only learns of Facebook results if onActivityResult forwards them, which
        // happens for every request code except the Google one.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback(this));

        // The server auth code is exchanged for an access token by CloudClient.getGoogleAccessToken.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode("YOUR_GOOGLE_SERVER_CLIENT_ID")
                .build();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .build();

        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tbSignUp);
        toolbar.setNavigationOnClickListener(new SignUpBackClickListener(this));

        emailInput = (EditText) findViewById(R.id.edit_email);
        passwordInput = (EditText) findViewById(R.id.edit_password);
        confirmInput = (EditText) findViewById(R.id.edit_confirm);

        // All six buttons are wired up, including the ones hidden by the mode below.
        int[] buttons = {R.id.btn_sign_up, R.id.btn_login, R.id.btn_facebook, R.id.btn_google,
                R.id.btn_forgot_password, R.id.btn_resend};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        // Type 1 creates an account (password confirmation); any other type logs in.
        boolean create = type == 1;
        confirmInput.setVisibility(create ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_sign_up).setVisibility(create ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_login).setVisibility(create ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_forgot_password).setVisibility(create ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_resend).setVisibility(create ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Both fields are read and trimmed on every click, Facebook and Google included, where
        // they go unused.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();

        switch (view.getId()) {
            case R.id.btn_sign_up:
                // Reset to 0 before the e-mail paths, so a failure does not sign out of a provider
                // used in an earlier attempt.
                signInType = 0;
                // signUp refuses (1) when a field is blank and then calls back nothing.
                if (app.cloudService.signUp(email, password, confirmInput.getText().toString().trim(),
                        new SignUpResultCallback(this)) == 0) {
                    // The dialog is shown only after the call accepted the input, because a
                    // refused call never reaches a callback that would close it.
                    loadingDialog = Logger.showLoading(loadingDialog, mContext);
                } else {
                    Logger.showMessage(mContext, 0, R.string.caution_c_blank_field);
                }
                break;
            case R.id.btn_login:
                signInType = 0;
                // loginWithCredentials refuses (1) an empty e-mail and then calls back nothing.
                if (app.cloudService.loginWithCredentials(email, "", password, "", authCallback) == 0) {
                    loadingDialog = Logger.showLoading(loadingDialog, mContext);
                } else {
                    Logger.showMessage(mContext, 0, R.string.caution_c_blank_field);
                }
                break;
            case R.id.btn_facebook:
                // Only the email permission is requested; the outcome arrives through
                // callbackManager.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
                break;
            case R.id.btn_google:
                // The result returns to onActivityResult under REQUEST_GOOGLE_SIGN_IN.
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), REQUEST_GOOGLE_SIGN_IN);
                break;
            case R.id.btn_forgot_password:
                showForgotPasswordDialog();
                break;
            case R.id.btn_resend:
                // resendConfirmMail calls back nothing for a blank address, which would leave the
                // loading dialog of ResendConfirmClickListener up.
                if (email.isEmpty()) {
                    Logger.showMessage(mContext, 0, R.string.caution_c_blank_field);
                } else {
                    // The prompt is the trimmed resource text; the address goes separately to
                    // ResendConfirmClickListener.
                    showMessageDialog(getString(R.string.caution_c_resent_part).trim(), email);
                }
                break;
            default:
                break;
        }
    }

    private void showForgotPasswordDialog() {
        EditText input = new EditText(mContext);
        // The email input type brings up an e-mail keyboard for the address.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        MessageDialog dialog = new MessageDialog(mContext);
        dialog.setTitle(R.string.forgot_password);
        dialog.setCustomView(input)
                .setPositiveButton(R.string.dialog_ok, new ForgotPasswordClickListener(this, input))
                .setNegativeButton(R.string.dialog_cancel, new SignUpDialogCancelListener(this))
                .show();
    }

    /**
     * Asks whether to resend the confirmation mail to email.
     */
    final void showMessageDialog(String msg, String email) {
        MessageDialog dialog = new MessageDialog(mContext);
        dialog.setMessage(msg)
                .setPositiveButton(R.string.dialog_ok, new ResendConfirmClickListener(this, email))
                .setNegativeButton(R.string.dialog_cancel, new SignUpDialogDismissListener(this))
                .show();
    }

    /**
     * Clearing the task makes MainActivity the root, so back cannot return to sign-up or the
     * intro.
     */
    final void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                // Set before the login call: a failed result reads it to log out of Google.
                signInType = 2;
                loadingDialog = Logger.showLoading(loadingDialog, mContext);
                // getGoogleAccessToken takes the e-mail first and the server auth code second.
                if (app.cloudService.getGoogleAccessToken(account.getEmail(), account.getServerAuthCode(), authCallback) != 0) {
                    // A nonzero result means the request was refused and no callback will follow,
                    // so the loading dialog shown above is closed here.
                    Logger.dismissLoading(loadingDialog);
                    Logger.logError(TAG, "google sign in without email or auth code");
                }
            } else {
                // Cancel and error leave the screen as it is, as for Facebook.
                Logger.logDebug(TAG, "google sign in not completed");
            }
        } else {
            // Every other request code, Facebook's included, is handed to the Facebook
            // callbackManager.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.transition.activity_back_enter, R.transition.activity_back_exit);
    }
}
