/*
 * Client for a cloud account service that keeps login details loaded from shared preferences and
 * runs each request on a new background thread. Each request is wrapped in a Runnable task that
 * holds a back reference to this client and reads its OAuth token, language and the static server
 * URL. A task turns the JSON reply into an AuthResult or ValueResult through one of the parse
 * methods and hands it to notifyResult or notifyValueResult, which post delivery to the Handler
 * created in the constructor. Most request methods return 1 at once for rejected input and 0 once
 * the thread has started, and the real outcome arrives later as a callback code. A reply carrying
 * code 416 makes the parse methods clear the loggedIn flag and all stored personal data.
 */
package com.norterix.qmote.cloud;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.norterix.qmote.event.TargetActivityHolder;
import com.norterix.qmote.lifx.PreferenceReset;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.util.Logger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CloudClient {
    /**
     * Log tag shared with the task classes, which write their messages under CloudClient.TAG.
     */
    final static String TAG = "QCloud";

    /**
     * Non-static inner class, so the tasks build one with owner.new AuthResult(); code 0 means
     * success, the tasks use 2 for network, 3 for JSON and 5 for other failures, and the parse
     * methods use 4 for an empty reply.
     */
    class AuthResult {
        public int code = 0;
        public String message = null;
        public String refreshToken = null;
    }

    /**
     * Result type handed to ValueCallback; on failure value holds the server's info text and
     * secondValue stays null.
     */
    public class ValueResult {
        public int code = 0;
        public String value = null;
        public String secondValue = null;
    }

    /**
     * Read once when the class is loaded, so the system property must be set before then; the
     * tasks build every URL by appending a path to this value.
     */
    public static String serverUrl = System.getProperty("qmote.serverUrl", "https://api.example");
    Context ctx = null;

    /**
     * Replaced by a newly built client on each logoutGoogle call.
     */
    com.google.android.gms.common.api.GoogleApiClient googleApiClient;

    // login info
    String email = null;
    /**
     * Loaded from preferences so that login can sign in again with credentials when no OAuth token
     * is stored.
     */
    String password = null;
    /**
     * Empty for email and password accounts; a non-empty value makes loginWithCredentials send an
     * external token instead of the password, and the values facebook and google select the social
     * sign-out in clearPersonalData.
     */
    String loginType = null;
    /**
     * Passed to HttpHelper by the tasks for authenticated requests; a non-empty value makes login
     * take the token check path.
     */
    String oauthToken = null;
    /**
     * Set true by LoginSuccessListener on code 0 and cleared by logout or by a reply carrying code
     * 416.
     */
    boolean loggedIn = false;

    /**
     * A Handler built with no arguments binds to the looper of the thread that runs the
     * constructor, so callbacks posted through it run on that thread, and construction on a thread
     * without a looper throws.
     */
    private Handler handler = null;

    public CloudClient(Context context) {
        // Only the language part of the default locale is tested, so zh from any region maps to
        // zh-TW, ja to ja, and every other language to en.
        String lang = Locale.getDefault().getLanguage();
        if (lang.contains("zh")) {
            language = "zh-TW";
        } else if (lang.contains("ja")) {
            language = "ja";
        } else {
            language = "en";
        }
        Logger.debug(TAG, "language: " + language);

        ctx = context;
        // Keys that were never saved read as empty strings, which login treats as having no stored
        // login.
        SharedPreferences sp_qcloud = ctx.getSharedPreferences("QCLOUD_SP", Context.MODE_PRIVATE);
        email = sp_qcloud.getString("email", "");
        password = sp_qcloud.getString("password", "");
        loginType = sp_qcloud.getString("type", "");
        oauthToken = sp_qcloud.getString("oauth_token", "");

        SharedPreferences sp_gcm = ctx.getSharedPreferences("GCM_SP", Context.MODE_PRIVATE);
        gcmToken = sp_gcm.getString("gcm_token", "");
        gcmSent = sp_gcm.getString("gcm_sent", "");

        // Assigned before the login call below, because the startup login posts its result through
        // this handler.
        handler = new Handler();

        // On code 0 the listener only sets loggedIn; a failed startup login leaves the client
        // logged out with no further action.
        login(new LoginSuccessListener(this));
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Prefers a stored OAuth token over saved credentials and returns false, without calling the
     * listener, when neither is stored. Example: empty token, saved email and password, type
     * google gives loginWithCredentials with an empty token, so getOauthToken receives an empty
     * password and an empty token.
     */
    public boolean login(ResultCallback listener) {
        if (!TextUtils.isEmpty(oauthToken)) {
            autoLogin(listener);
            return true;
        } else if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            loginWithCredentials(email, loginType, password, "", listener);
            return true;
        }

        return false;
    }

    /**
     * Returns 0 without waiting; the result of the token check reaches the caller only through the
     * listener.
     */
    public int autoLogin(ResultCallback listener) {
        Thread authCheckThread = new Thread(new AuthTokenCheckTask(this, listener));
        authCheckThread.start();
        return 0;
    }

    /**
     * A non-empty type sends the external token and drops the password, an empty type sends the
     * password and drops the token; 1 is returned only for an empty email, and the return value of
     * getOauthToken is ignored.
     */
    public int loginWithCredentials(String email, String type, String password, String token, ResultCallback listener) {
        Logger.debug(TAG, "login");
        if (TextUtils.isEmpty(email)) {
            return 1;
        }

        if (!TextUtils.isEmpty(type)) {
            getOauthToken(email, type, "", token, listener);
        } else {
            getOauthToken(email, "", password, "", listener);
        }
        return 0;
    }

    public int logout() {
        // Cleared before the LogoutTask thread starts, so isLoggedIn reports false at once
        // whatever the server answers.
        loggedIn = false;
        Logger.debug(TAG, "logout");
        Thread t = new Thread(new LogoutTask(this));
        t.start();

        return 0;
    }

    /**
     * Called from parseResult and parseResultWithKeys on a 416 reply, so it runs on the worker
     * thread of that request. The push token deletion thread is started before the fields are
     * cleared, then the social sign-out, the in-memory fields, both preference files, the device
     * list in the application's manager and the remaining preferences are reset in that order.
     */
    final void clearPersonalData() {
        Logger.debug(TAG, "clearPersonalDate");
//        delete push token
        deleteNotificationToken();
        // loginType is read here before it is reset to empty below, which is why the social
        // sign-out must come before the field resets.
        switch (loginType) {
            case "facebook": {
                logoutFacebook();
                break;
            }
            case "google": {
                logoutGoogle();
                break;
            }
            default:
                break;
        }

        email = "";
        password = "";
        loginType = "";
        oauthToken = "";
        gcmToken = "";

        SharedPreferences pref = ctx.getSharedPreferences("QCLOUD_SP", Context.MODE_PRIVATE);
        // apply() writes to disk in the background; the in-memory fields were already emptied
        // above, so a following login call sees no stored login at once.
        pref.edit().clear().apply();
        SharedPreferences gcmPref = ctx.getSharedPreferences("GCM_SP", Context.MODE_PRIVATE);
        gcmPref.edit().clear().apply();
        ((QApplication) ctx.getApplicationContext()).qmoteManager.deleteAll();

//        reset other preference
        PreferenceReset.clearPreferences(ctx);
    }

    public void logoutFacebook() {
        Logger.debug(TAG, "logoutFacebook");
        com.facebook.login.LoginManager.getInstance().logOut();
    }

    public void logoutGoogle() {
        Logger.debug(TAG, "logoutGoogle");
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode("YOUR_GOOGLE_SERVER_CLIENT_ID")
                .build();

        // connect() returns before the connection exists, so anything done once it is connected
        // happens later in GoogleApiConnectionCallbacks, which receives this client.
        googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(ctx)
                .addConnectionCallbacks(new GoogleApiConnectionCallbacks(this))
                .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .build();
        googleApiClient.connect();
    }

    /**
     * Invoked through notifyResult, so it runs on the handler's thread rather than on the worker
     * thread that did the request.
     */
    public interface ResultCallback {
        void onResult(int code, String result, String refresh_token);
    }

    public int getOneTimeToken(ResultCallback listener) {
        Logger.debug(TAG, "getOneTimeToken");
        Thread t = new Thread(new OneTimeTokenTask(this, listener));
        t.start();

        return 0;
    }

    public int signUp(String email, String password, String passwordConf, ResultCallback listener) {
        Logger.debug(TAG, "signUp");
        // All three fields must be non-empty; whether the password and its confirmation match is
        // not checked here.
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(passwordConf)) {
            Thread t = new Thread(new SignUpTask(this, email, password, passwordConf, listener));
            t.start();

            return 0;
        } else {
            return 1;
        }
    }

    public int resendConfirmMail(String email, ResultCallback listener) {
        Logger.debug(TAG, "resentConfirmMail");
        // Checks the address format with Logger.isValidEmail, while forgetPassword checks only
        // that the address is not empty.
        if (!TextUtils.isEmpty(email) && Logger.isValidEmail(email)) {
            Thread t = new Thread(new ResendConfirmationTask(this, email, listener));
            t.start();
            return 0;
        } else {
            Logger.debug(TAG, "Invalid email: " + email);
            return 1;
        }
    }

    public int forgetPassword(String email, ResultCallback listener) {
        Logger.debug(TAG, "forgetPassword");

        if (TextUtils.isEmpty(email)) {
            return 1;
        }

        Thread t = new Thread(new ForgotPasswordTask(this, email, listener));
        t.start();

        return 0;
    }

    public int changePassword(String currentPassword, String newPassword, String confirmPassword, ResultCallback listener) {
        Logger.debug(TAG, "changePassword");

        if (!TextUtils.isEmpty(currentPassword) && !TextUtils.isEmpty(newPassword) &&
                !TextUtils.isEmpty(confirmPassword)) {
            Thread t = new Thread(new ChangePasswordTask(this, currentPassword, newPassword, confirmPassword, listener));
            t.start();

            return 0;
        } else {
            return 1;
        }
    }

    public int revoke(ResultCallback listener) {
        Logger.debug(TAG, "revoke");
        RevokeTask task = new RevokeTask(this, listener);
        Thread t = new Thread(task);
        t.start();

        return 0;
    }

    public int revokeIntegrate(String integrate_name, ResultCallback listener) {
        Logger.debug(TAG, "revokeIntegrate");
        RevokeIntegrateTask task = new RevokeIntegrateTask(this, integrate_name, listener);
        Thread t = new Thread(task);
        t.start();

        return 0;
    }

    /**
     * integrate_name goes into the URL path unchanged, so it must be a valid path segment; a null
     * name becomes the text null in the path.
     */
    public int getIntegrateConnect(String integrate_name, ResultCallback listener) {
        Logger.debug(TAG, "getIntegrateConnect: " + integrate_name);
        GetIntegrateConnectTask task = new GetIntegrateConnectTask(this, integrate_name, listener);
        Thread t = new Thread(task);
        t.start();

        return 0;
    }

    public int renameDevice(final String device_id, final String name, final ResultCallback listener) {
        Logger.debug(TAG, "renameDevice");
        // Both the id and the new name must be non-empty; otherwise 1 is returned and no thread
        // starts.
        if (!TextUtils.isEmpty(device_id) && !TextUtils.isEmpty(name)) {
            Thread t = new Thread(new DeviceRenameTask(this, name, device_id, listener));
            t.start();
            return 0;
        } else {
            return 1;
        }
    }

    public int removeDevice(final String device_id, final ResultCallback listener) {
        Logger.debug(TAG, "removeDevice");
        if (!TextUtils.isEmpty(device_id)) {
            Thread t = new Thread(new DeviceRemoveTask(this, device_id, listener));
            t.start();
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * These field initializers run before the constructor body despite their position, so the
     * values read from GCM_SP in the constructor replace them.
     */
    String gcmToken = null;
    String gcmSent = "";

    public int sendNotificationToken(String gcm_token, String sent) {
        Logger.info(TAG, "sentNotificationToken");
        // Only the in-memory fields are updated here; nothing in this method writes them back to
        // GCM_SP.
        gcmToken = gcm_token;
        gcmSent = sent;
        Thread t = new Thread(new GcmTokenSendTask(this, gcm_token));
        t.start();
        return 0;
    }

    public int deleteNotificationToken() {
        Logger.debug(TAG, "deleteNotificationToken");
        Thread t = new Thread(new GcmTokenDeleteTask(this));
        t.start();
        return 0;
    }

    public int sendTrigger(final String deviceToken, int pressPattern, String uartMsg, String appType, String extraPayload, String actionFrom, ResultCallback listener) {
        // A null appType is allowed and only changes the log line; the request is rejected only for
        // a negative press pattern.
        if (appType == null) {
            Logger.debug(TAG, "triggers: null");
        } else {
            Logger.debug(TAG, "triggers: " + appType);
        }
        if (pressPattern < 0) {
            return 1;
        }

        // The task takes appType before uartMsg and extraPayload as its last data argument, an
        // order that differs from this method's parameters.
        TriggerTask task = new TriggerTask(this, deviceToken, pressPattern, appType, uartMsg, actionFrom, extraPayload, listener);
        Thread t = new Thread(task);
        t.start();

        return 0;
    }

    public int sendMail(String recipient, String body, ResultCallback listener) {
        Logger.debug(TAG, "mail");
        if (TextUtils.isEmpty(recipient) || TextUtils.isEmpty(body)) {
            return 1;
        }

        Thread t = new Thread(new MailTask(this, recipient, body, listener));
        t.start();

        return 0;
    }

    public int getPatternLog(String appType, ResultCallback listener) {
        Logger.debug(TAG, "getPatternLog");
        Thread t = new Thread(new PatternLogTask(this, appType, listener));
        t.start();
        return 0;
    }

    public int getWemo(ResultCallback listener) {
        Logger.debug(TAG, "getWemo");
        Thread t = new Thread(new WemoListTask(this, listener));
        t.start();
        return 0;
    }

    public int saveWemo(String deviceList, ResultCallback listener) {
        Logger.debug(TAG, "saveWemo");
        // Only null is refused; an empty list is sent, and the full list is written to the info
        // log first.
        if (deviceList == null) {
            return 1;
        }
        Logger.info(TAG, deviceList);
        Thread t = new Thread(new WemoSaveTask(this, deviceList, listener));
        t.start();
        return 0;
    }

    public int getDeviceInfo(String deviceId, ResultCallback listener) {
        Logger.debug(TAG, "getDeviceInfo(color)");
        Thread tt = new Thread(new QmoteInfoTask(this, deviceId, listener));
        tt.start();
        return 0;
    }

    public int saveAppConfig(String appConfig) {
        Logger.debug(TAG, "saveAppConfig");
        if (appConfig == null) {
            return 1;
        }
        Thread tt = new Thread(new AppConfigSaveTask(this, appConfig));
        tt.start();
        return 0;
    }

    public int getAppConfig(String bdAddress, ResultCallback listener) {
        Logger.debug(TAG, "getAppConfig");
        // A null address is refused but an empty one is sent, and the listener is not checked.
        if (bdAddress == null) {
            return 1;
        }
        Thread tt = new Thread(new AppConfigGetTask(this, bdAddress, listener));
        tt.start();
        return 0;
    }

    /**
     * Takes no listener and checks no input, so the caller never learns the outcome.
     */
    public int deleteAppConfig(String bdAddress) {
        Logger.debug(TAG, "deleteAppConfig");
        Thread tt = new Thread(new DeleteAppConfigTask(this, bdAddress));
        tt.start();
        return 0;
    }

    public int getDeviceList(ResultCallback listener) {
        Logger.debug(TAG, "getDeviceList");
        // A null listener is refused because the device list could reach the caller only through
        // it.
        if (listener == null) {
            return 1;
        }

        Thread tt = new Thread(new DeviceListTask(this, listener));
        tt.start();
        return 0;
    }

    public int getVQmoteStatus(ResultCallback listener) {
        Logger.debug(TAG, "getVQmoteStatus");
        if (listener == null) {
            Logger.error(TAG, "getVQmoteStatus no listener");
            return 1;
        }
        Thread tt = new Thread(new VQmoteStatusTask(this, listener));
        tt.start();
        return 0;
    }

    public int getVQmote(ResultCallback listener) {
        Logger.debug(TAG, "getVQmote");
        if (listener == null) {
            Logger.error(TAG, "getVQmote no listener");
            return 1;
        }
        Thread t = new Thread(new VQmoteInfoTask(this, listener));
        t.start();
        return 0;
    }

    /**
     * The receipt is passed on without any check, and 0 is returned even when it is null.
     */
    public int registerBuyVQmote(String receipt, ResultCallback listener) {
        Logger.debug(TAG, "registerBuyVQmote");
        Thread t = new Thread(new RegisterVQmoteTask(this, receipt, listener));
        t.start();
        return 0;
    }

    public int tokenRequestInitialize(String bdAddress, ValueCallback listener) {
        Logger.debug(TAG, "tokenRequestInitialize");
        // Refuses a null or empty address, but the listener is not checked, unlike
        // tokenRequestCompletion.
        if (bdAddress == null || TextUtils.isEmpty(bdAddress)) {
            return 1;
        }
        Thread t = new Thread(new TokenInitTask(this, bdAddress, listener));
        t.start();
        return 0;
    }

    public int tokenRequestCompletion(String bdAddress, String scope, String sr2Value, ValueCallback listener) {
        Logger.debug(TAG, "tokenRequestCompletion");

        // Every argument must be non-null and each string non-empty; otherwise 1 is returned and
        // no thread starts.
        if (listener == null || bdAddress == null || scope == null || sr2Value == null ||
                bdAddress.isEmpty() || scope.isEmpty() || sr2Value.isEmpty()) {
            return 1;
        }

        Thread t = new Thread(new TokenCompletionTask(this, bdAddress, scope, sr2Value, listener));
        t.start();
        return 0;
    }

    public int tokenRefresh(String bdAddress, String refreshToken, ValueCallback listener) {
        Logger.debug(TAG, "tokenRefresh");

        // Both strings must be present and non-empty; the listener is not checked.
        if (bdAddress == null || refreshToken == null || bdAddress.isEmpty() || refreshToken.isEmpty()) {
            return 1;
        }
        Thread tt = new Thread(new TokenRefreshTask(this, bdAddress, refreshToken, listener));
        tt.start();
        return 0;
    }

    public int getOauthToken(String id, String type, String password, String token, ResultCallback listener) {
        Logger.debug(TAG, "getOauthToken");
        // id must not be null because isEmpty is called on it directly; on the
        // loginWithCredentials path, TextUtils.isEmpty has already rejected a null or empty email.
        if (id.isEmpty()) {
            return 1;
        }
        Thread tt = new Thread(new OauthTokenTask(this, id, type, password, token, listener));
        tt.start();
        return 0;
    }

    /**
     * Empty text gives code 4; a result other than true gives the reply's code, or 5 when code is
     * missing or 0; success gives code 0 with the value under message_key. A missing result field
     * throws JSONException, which the tasks report as code 3.
     */
    final AuthResult parseResult(String data, String message_key) throws JSONException {
        AuthResult ret = new AuthResult();

        if (TextUtils.isEmpty(data)) {
            ret.code = 4;
            ret.message = "empty result";
        } else {
            JSONObject dataObj = new JSONObject(data);
            // The result field is compared as text, so any value other than true, including false,
            // counts as a failure.
            if (!dataObj.getString("result").equals("true")) {
                int code = dataObj.optInt("code");
                // Example: {"result":"false"} has no code, optInt returns 0, so the caller
                // receives code 5 with message Unknown.
                if (code == 0) {
                    code = 5;
                } else if (code == 416) {
                    // the server dropped the session: forget the local login
                    loggedIn = false;
                    clearPersonalData();
                    // Posted on the worker thread that parsed the reply; EventBus delivers it to
                    // subscribers according to their own thread mode.
                    EventBus.getDefault().post(new TargetActivityHolder(1));
                }
                String info = dataObj.optString("info");
                ret.code = code;
                ret.message = info;

                if (TextUtils.isEmpty(ret.message)) {
                    ret.message = "Unknown";
                }
            } else {
                ret.code = 0;

                // With a null key the message stays null on success; optString returns an empty
                // string for a missing key, so the message is then empty.
                if (message_key != null) {
                    ret.message = dataObj.optString(message_key);
                    if (TextUtils.isEmpty(ret.message)) ret.message = "";
                }
            }
        }

        return ret;
    }

    /**
     * Fails the same way as parseResult, except that a 416 reply clears the data without posting
     * the event; on success both keys must be given, or message and refreshToken stay null.
     */
    final AuthResult parseResultWithKeys(String data, String message_key, String refresh_key) throws JSONException {
        AuthResult ret = new AuthResult();

        if (TextUtils.isEmpty(data)) {
            ret.code = 4;
            ret.message = "empty result";
        } else {
            JSONObject dataObj = new JSONObject(data);
            if (!dataObj.getString("result").equals("true")) {
                int code = dataObj.optInt("code");
                if (code == 0) {
                    code = 5;
                } else if (code == 416) {
                    loggedIn = false;
                    clearPersonalData();
                }
                String info = dataObj.optString("info");
                ret.code = code;
                ret.message = info;
                if (TextUtils.isEmpty(ret.message)) {
                    ret.message = "Unknown";
                }
            } else {
                ret.code = 0;
                if (message_key != null && refresh_key != null) {
                    ret.message = dataObj.optString(message_key);
                    ret.refreshToken = dataObj.optString(refresh_key);
                }
            }
        }

        return ret;
    }

    /**
     * On failure value holds the info text with no Unknown fallback, and code 416 gets no special
     * handling. On success getString requires both keys, so a missing key throws JSONException,
     * while a reply that is not a JSON object fails the cast with ClassCastException.
     */
    final ValueResult parseValueResult(String data, String value_key, String secondValue_key) throws JSONException {
        ValueResult ret = new ValueResult();

        if (TextUtils.isEmpty(data)) {
            ret.code = 4;
            ret.value = "empty result";
        } else {
            JSONObject dataObj = (JSONObject) new JSONTokener(data).nextValue();
            if (!dataObj.getString("result").equals("true")) {
                int code = dataObj.optInt("code");
                if (code == 0) {
                    code = 5;
                }
                String info = dataObj.optString("info");
                ret.code = code;
                ret.value = info;
            } else {
                ret.code = 0;
                ret.value = dataObj.getString(value_key);
                ret.secondValue = dataObj.getString(secondValue_key);
            }
        }

        return ret;
    }

    /**
     * Same failure handling as parseValueResult; on success the reply must contain both
     * access_token and refresh_token, or getString throws JSONException.
     */
    final AuthResult parseTokenPair(String data) throws JSONException {
        AuthResult ret = new AuthResult();

        if (TextUtils.isEmpty(data)) {
            ret.code = 4;
            ret.message = "empty result";
        } else {
            JSONObject dataObj = (JSONObject) new JSONTokener(data).nextValue();
            if (!dataObj.getString("result").equals("true")) {
                int code = dataObj.optInt("code");
                if (code == 0) {
                    code = 5;
                }
                String info = dataObj.optString("info");
                ret.code = code;
                ret.message = info;
            } else {
                ret.code = 0;
                ret.message = dataObj.getString("access_token");
                ret.refreshToken = dataObj.getString("refresh_token");
            }
        }

        return ret;
    }

    /**
     * Drops the result without notice when either argument is null; otherwise the listener runs on
     * the handler's thread, never on the worker thread that called this.
     */
    void notifyResult(final AuthResult result, final ResultCallback listener) {
        if (listener != null && result != null) {
            handler.post(new NotifyResultTask(this, listener, result));
        }
    }

    void notifyValueResult(final ValueResult result, final ValueCallback listener) {
        if (listener != null && result != null) {
            handler.post(new DeliverResponseTask(this, listener, result));
        }
    }

    public interface ValueCallback {
        void onValueResult(ValueResult result);
    }

    /**
     * Only nulls are refused, so empty strings are sent; the task takes the auth code before the
     * email, the reverse of this method's parameters.
     */
    public int getGoogleAccessToken(String email, String authCode, ResultCallback listener) {
        Logger.debug(TAG, "getGoogleAccessToken");
        if (email == null || authCode == null) {
            return 1;
        }
        Thread tt = new Thread(new GoogleTokenTask(this, authCode, email, listener));
        tt.start();
        return 0;

    }

    /**
     * Success depends on a non-empty access_token, not on a result field. Example:
     * {"error_description":"bad"} gives code 5 and message bad, while {"access_token":"abc"} gives
     * code 0 and message abc.
     */
    final AuthResult parseAccessToken(String data) throws JSONException {
        AuthResult ret = new AuthResult();

        if (TextUtils.isEmpty(data)) {
            ret.code = 4;
            ret.message = "empty result";
        } else {
            JSONObject dataObj = new JSONObject(data);
            String token = dataObj.optString("access_token");
            if (token.isEmpty()) {
                dataObj.optString("error");
                String errDesp = dataObj.optString("error_description");
                ret.code = 5;
                ret.message = errDesp;
            } else {
                ret.code = 0;
                ret.message = token;
            }
        }

        return ret;
    }

    /**
     * Field initializers run before the constructor body, so this empty default is always replaced
     * by zh-TW, ja or en.
     */
    String language = "";
}
