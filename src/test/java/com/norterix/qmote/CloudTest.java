/*
 * Drives the app's cloud account flows against the local cloud host: sign-up, login by password,
 * Google or Facebook, password reset and change, logout, device tokens and click triggers, config
 * sync, push registration and mail sent on a click. Screens built through open and services built
 * through startService are recorded so closeScreens can tear them down after each test. Outcomes
 * are observed by waiting on the main looper for dialogs, toasts, started activities, shared
 * preferences or what the host recorded (mails, triggers, push tokens). A few tests call the
 * server directly with a session token to act as another client of the account.
 */
package com.norterix.qmote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.qmote.activity.CloudActivity;
import com.norterix.qmote.activity.EditActivity;
import com.norterix.qmote.activity.IntroActivity;
import com.norterix.qmote.activity.MainActivity;
import com.norterix.qmote.activity.SignUpActivity;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.cloud.CloudWebActivity;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.ApiError;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.stub.BleButton;
import com.norterix.qmote.stub.CloudServer;
import com.norterix.qmote.stub.Hosts;
import com.norterix.qmote.util.Logger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** D: cloud account and sync, from the intro's buttons and the drawer's account row. */
public class CloudTest extends AppTest {
    /**
     * Every activity built by open, in creation order; closeScreens walks this list after each
     * test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Services built by startService, destroyed after each test.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    @After
    public void closeScreens() {
        // Activities stay registered on the shared EventBus until they pause.
        for (ActivityController<?> c : screens) {
            // Activities a test already destroyed are skipped; the others go through pause, stop
            // and destroy in lifecycle order.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        for (ServiceController<?> c : services) {
            c.destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        screens.add(c);
        // setup takes the activity through create, start and resume, so its views can be clicked
        // right away.
        return c.setup().get();
    }

    /** The intro's "log in" or "create account" button, then the screen it opens. */
    private SignUpActivity signUpScreen(int button) {
        IntroActivity intro = open(IntroActivity.class, null);
        intro.findViewById(button).performClick();
        // The click only records the intent on the intro's shadow, so the sign-up screen is built
        // by hand from that intent and gets the extras the button set.
        return open(SignUpActivity.class, shadowOf(intro).getNextStartedActivity());
    }

    private static String newEmail() {
        return "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** A new account, not yet confirmed. */
    private String signUp() {
        String email = newEmail();
        final int[] code = {-1};
        // Waiting for code 0 means the server accepted the sign-up; any other result lets the wait
        // time out.
        app.cloudService.signUp(email, PASSWORD, PASSWORD, (c, r, t) -> code[0] = c);
        waitFor(() -> code[0] == 0);
        return email;
    }

    /** A confirmed account that is not logged in. */
    private String account() {
        String email = signUp();
        // Confirmed but not logged in, so tests can drive the login form themselves.
        confirm(email);
        return email;
    }

    private static void type(Object screen, int id, String text) {
        // Accepts an activity or a dialog, since both have findViewById. Any other object, or an
        // id that is not an EditText, fails with ClassCastException.
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((Dialog) screen).findViewById(id);
        ((EditText) v).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper but does not wait for other
        // threads; tests that need those use waitFor.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MessageDialog shownMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, so a message still showing under a newer dialog of
        // another kind counts as none.
        return d instanceof MessageDialog && d.isShowing() ? (MessageDialog) d : null;
    }

    private static String text(Dialog d) {
        // Only works for dialogs whose layout has tvContent; for any other dialog the lookup gives
        // null and getText throws.
        return ((TextView) d.findViewById(R.id.tvContent)).getText().toString();
    }

    /** Waits for a message dialog and returns its text. */
    private static String awaitMessage() {
        waitFor(() -> shownMessage() != null);
        return text(shownMessage());
    }

    private static AlertDialog awaitAlert() {
        // Also requires the dialog to be showing, because the latest alert may be one that was
        // already dismissed.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(Dialog d) {
        d.findViewById(R.id.btnPositive).performClick();
    }

    private static EditText firstEdit(View v) {
        // Depth-first, with children in index order, so the first EditText in layout order is
        // returned; null if there is none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    private static Intent awaitStart(Activity from, Class<?> target) {
        final Intent[] found = {null};
        waitFor(() -> {
            // Each call takes the next started intent off the shadow's queue, so intents for other
            // screens are consumed and dropped during the wait.
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private long mailsTo(String email) {
        // Counts every mail to the address, of any kind, so a resent confirmation raises the count
        // from 1 to 2.
        return Hosts.cloud.mails().stream().filter(m -> m.to.equals(email)).count();
    }

    /** A raw request to the server with a session token, as another client of the account would send. */
    private static int request(String method, String path, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(CloudClient.serverUrl + path).openConnection();
            // No request body is written, so this suits GET and DELETE.
            c.setRequestMethod(method);
            c.setRequestProperty("Authorization", "Bearer " + token);
            int status = c.getResponseCode();
            // HttpURLConnection throws from getInputStream for status 400 and above, so the error
            // stream is read in that case. Draining either stream lets the exchange finish.
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                in.readAllBytes();
            }
            return status;
        } catch (Exception e) {
            // A network failure fails the test instead of returning a status.
            throw new AssertionError(e);
        }
    }

    private String session() {
        // Empty when the token is absent; logOutEndsTheSession waits for exactly that.
        return app.getSharedPreferences("QCLOUD_SP", 0).getString("oauth_token", "");
    }

    // ---- D1-D5: the sign-up screen ----

    @Test
    public void createAccount() {
        SignUpActivity screen = signUpScreen(R.id.btn_create_page);
        click(screen, R.id.btn_sign_up);
        // An empty form is refused on the screen itself, so the message is already showing after
        // the click's idle, with no wait.
        assertEquals(app.getString(R.string.caution_c_blank_field), text(shownMessage()));

        String email = newEmail();
        type(screen, R.id.edit_email, email);
        type(screen, R.id.edit_password, PASSWORD);
        type(screen, R.id.edit_confirm, PASSWORD);
        click(screen, R.id.btn_sign_up);
        // Success is shown in an AlertDialog, not a MessageDialog, so awaitAlert is used here.
        AlertDialog done = awaitAlert();
        assertEquals(app.getString(R.string.caution_c_sign_up_successfully), shadowOf(done).getMessage().toString());
        // Exactly one mail: the confirmation the sign-up triggered.
        assertEquals(1, mailsTo(email));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the success alert finishes the sign-up screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void takenAddressIsRefusedAndClearsTheForm() {
        String email = account();
        SignUpActivity screen = signUpScreen(R.id.btn_create_page);
        type(screen, R.id.edit_email, email);
        type(screen, R.id.edit_password, PASSWORD);
        type(screen, R.id.edit_confirm, PASSWORD);
        click(screen, R.id.btn_sign_up);
        AlertDialog refused = awaitAlert();
        // The server's error text is shown unchanged.
        assertEquals("Email has already been taken", shadowOf(refused).getMessage().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Dismissing the refusal empties the email field.
        assertEquals("", ((EditText) screen.findViewById(R.id.edit_email)).getText().toString());
    }

    @Test
    public void logInWithPasswordAndKeepTheSession() {
        String email = account();
        SignUpActivity screen = signUpScreen(R.id.btn_login_page);
        type(screen, R.id.edit_email, email);
        type(screen, R.id.edit_password, "wrong-password");
        click(screen, R.id.btn_login);
        assertEquals("Invalid email or password", awaitMessage());
        // A wrong password leaves no session.
        assertFalse(app.cloudService.isLoggedIn());

        // The message is closed first, since shownMessage only looks at the latest dialog.
        ok(shownMessage());
        type(screen, R.id.edit_password, PASSWORD);
        click(screen, R.id.btn_login);
        // A successful login is detected by MainActivity being started.
        awaitStart(screen, MainActivity.class);
        assertTrue(app.cloudService.isLoggedIn());
        // the session is kept by its token; the password itself is not stored
        assertFalse(app.getSharedPreferences("QCLOUD_SP", 0).contains("password"));
    }

    @Test
    public void storedSessionCheckedLaterStillLogsIn() {
        logIn();
        // The check at start fails (no server), as when the phone starts offline.
        String server = CloudClient.serverUrl;
        final int[] code = {-1};
        try {
            // Nothing answers at this address, so the session check reports 2. The finally
            // restores the static URL even if the wait times out, so later tests are not affected.
            CloudClient.serverUrl = "http://127.0.0.1:9";
            // A new client is built after the URL change, so its login goes to the unreachable
            // address.
            app.cloudService = new CloudClient(app);
            app.cloudService.login((c, r, t) -> code[0] = c);
            waitFor(() -> code[0] == 2);
        } finally {
            CloudClient.serverUrl = server;
        }
        // The failed check leaves the app logged out, but the stored session survives, as the next
        // login shows.
        assertFalse(app.cloudService.isLoggedIn());
        // MainActivity.onResume checks again once the network is back.
        code[0] = -1;
        // Same client, with the URL restored: the kept token is now accepted.
        app.cloudService.login((c, r, t) -> code[0] = c);
        waitFor(() -> code[0] == 0);
        assertTrue(app.cloudService.isLoggedIn());
    }

    @Test
    public void unconfirmedLogInOffersToResendTheMail() {
        String email = signUp();
        SignUpActivity screen = signUpScreen(R.id.btn_login_page);
        type(screen, R.id.edit_email, email);
        type(screen, R.id.edit_password, PASSWORD);
        click(screen, R.id.btn_login);
        String offer = awaitMessage();
        // Only the ending is checked against the app's resources.
        assertTrue(offer, offer.endsWith(app.getString(R.string.caution_c_resent_part)));
        // Exactly one showing MessageDialog, so the refusal does not appear as a second dialog
        // beside the offer.
        assertEquals("one dialog, the offer", 1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof MessageDialog && d.isShowing()).count());
        ok(shownMessage());
        // Accepting the offer sends a second mail, after the confirmation from signUp.
        waitFor(() -> mailsTo(email) == 2);
    }

    @Test
    public void logInWithGoogleOrFacebook() {
        String email = newEmail();
        SignUpActivity screen = signUpScreen(R.id.btn_login_page);

        // The Facebook stand-in reports cancel: the screen stays as it is.
        click(screen, R.id.btn_facebook);
        assertNull(shownMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        // A code Google never issued is refused by the token exchange.
        click(screen, R.id.btn_google);
        // The button starts a picker for a result, and the test answers it directly with the
        // extras the screen reads.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("email", email).putExtra("serverAuthCode", "4/forged"));
        assertEquals("Bad Request", awaitMessage());
        ok(shownMessage());

        click(screen, R.id.btn_google);
        picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("email", email).putExtra("serverAuthCode", Hosts.cloud.issueGoogleCode(email)));
        awaitStart(screen, MainActivity.class);
        assertTrue(app.cloudService.isLoggedIn());
        // The session is recorded as a Google one, in the same preferences that hold the token.
        assertEquals("google", app.getSharedPreferences("QCLOUD_SP", 0).getString("type", ""));
    }

    @Test
    public void forgotPasswordMailsAResetLink() {
        String email = account();
        SignUpActivity screen = signUpScreen(R.id.btn_login_page);
        click(screen, R.id.btn_forgot_password);
        MessageDialog ask = shownMessage();
        // The dialog's input is found as the first EditText in its view tree, and it receives the
        // address.
        firstEdit(ask.getWindow().getDecorView()).setText(email);
        ok(ask);
        assertEquals(app.getString(R.string.caution_c_forget_pwd_successfully), awaitMessage());
        // The reset mail is told apart from the confirmation by its token parameter.
        assertTrue(Hosts.cloud.mails().stream().anyMatch(m -> m.to.equals(email) && m.body.contains("reset_password_token=")));
    }

    // ---- D6: the account screen ----

    private MainActivity mainScreen() {
        return open(MainActivity.class, null);
    }

    private CloudActivity accountScreen(MainActivity main) {
        ListView drawer = main.findViewById(R.id.main_navigation_list);
        // Drawer row 0 opens the account screen, which is then built from the intent it started.
        drawer.performItemClick(null, 0, 0);
        return open(CloudActivity.class, awaitStart(main, CloudActivity.class));
    }

    @Test
    public void changePassword() {
        String email = logIn();
        CloudActivity screen = accountScreen(mainScreen());
        // The account screen shows the logged-in address.
        assertEquals(email, ((TextView) screen.findViewById(R.id.txt_email)).getText().toString());

        click(screen, R.id.btn_change_password);
        MessageDialog ask = shownMessage();
        type(ask, R.id.change_password_old_edit, "not-it");
        type(ask, R.id.change_password_new_edit, "newpass1");
        type(ask, R.id.change_password_confirm_edit, "newpass1");
        ok(ask);
        // The server refuses a wrong current password, and its message is shown.
        assertEquals("Current password is invalid", awaitMessage());

        click(screen, R.id.btn_change_password);
        ask = shownMessage();
        type(ask, R.id.change_password_old_edit, PASSWORD);
        type(ask, R.id.change_password_new_edit, "newpass1");
        type(ask, R.id.change_password_confirm_edit, "newpass1");
        ok(ask);
        // Success shows a toast, not a dialog, so the wait polls the latest toast's text.
        waitFor(() -> app.getString(R.string.caution_c_change_successfully).equals(ShadowToast.getTextOfLatestToast()));

        final int[] code = {-1};
        // A separate client shows that the server now accepts the new password, without touching
        // the app's own session.
        new CloudClient(app).loginWithCredentials(email, "", "newpass1", "", (c, r, t) -> code[0] = c);
        waitFor(() -> code[0] == 0);
    }

    @Test
    public void logOutEndsTheSession() {
        logIn();
        CloudActivity screen = accountScreen(mainScreen());
        // Read before logging out, since logging out clears it.
        String token = session();
        click(screen, R.id.btn_logout);
        // Logging out first asks for confirmation.
        ok(shownMessage());
        assertEquals(IntroActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.cloudService.isLoggedIn());
        // The token is cleared locally and the server now answers 416 for the old token, so the
        // session ended on both sides; the wait allows for this happening off the main thread.
        waitFor(() -> session().isEmpty() && request("GET", "/api/users/info", token) == 416);
    }

    @Test
    public void webPageConfirmIsAnswered() {
        CloudWebActivity web = open(CloudWebActivity.class, new Intent(app, CloudWebActivity.class).putExtra("url", CloudClient.serverUrl));
        WebView page = web.findViewById(R.id.webView);
        // The handler ignores the answer; the test only checks the JsResult's state through its
        // shadow.
        JsResult answer = new JsResult(r -> { });
        // Calls the page's chrome client directly, as a script's confirm() would, which shows an
        // AlertDialog.
        shadowOf(page).getWebChromeClient().onJsConfirm(page, CloudClient.serverUrl, "Disconnect?", answer);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // closed with the back key, it answers cancel, so no script is left waiting
        confirm.onBackPressed();
        idle();
        assertTrue(shadowOf(answer).wasCancelled());
    }

    // ---- D7: device tokens and triggers ----

    private QmoteDevice device(String address) {
        // Null once the device is removed, as configOfferedAgainAfterReAdding checks.
        return app.qmoteManager.findQmote(address);
    }

    private void startService() {
        ServiceController<QService> c = Robolectric.buildService(QService.class);
        services.add(c);
        // startCommand passes no intent flags and start id 0.
        c.create().startCommand(0, 0);
    }

    /** A stored button with a cloud id, connected through the app's service, which asks its token. */
    private BleButton connectedButton(String address) {
        // Stored before the service starts, so it is among the devices the service knows when it
        // looks for buttons.
        app.qmoteManager.addQmote(new QmoteDevice(address, "Mine", "OK", 0, "", 50, "", "", 4, ""));
        BleButton button = new BleButton(address, Logger.defaultName(address));
        startService();
        // Connected and notifying means the app has subscribed to the button's presses, so press()
        // will reach it.
        waitFor(() -> button.isConnected() && button.buttonNotifying);
        return button;
    }

    private static boolean triggered(String address, int press) {
        // Matches the trigger JSON as text, with a comma after press_pattern, so a wanted pattern
        // 2 does not match a recorded 21.
        return Hosts.cloud.triggers().stream().anyMatch(t -> t.contains("\"bd_address\":\"" + address + "\"")
                && t.contains("\"press_pattern\":" + press + ","));
    }

    /** The virtual device the account's trial gives, added with the menu's "virtual" button. */
    private String addVirtualDevice(MainActivity main) {
        click(main, R.id.fab_vq);
        final String[] address = {null};
        waitFor(() -> {
            // Scans the whole list for a device in mode 2 that has a token; if several match, the
            // last one wins.
            for (int i = 0; i < app.qmoteManager.count(); i++) {
                QmoteDevice d = app.qmoteManager.getQmote(i);
                if (d.getMode() == 2 && !d.getToken().isEmpty()) address[0] = d.getAddress();
            }
            return address[0] != null;
        });
        return address[0];
    }

    @Test
    public void buttonTokenColourAndRefresh() {
        logIn();
        mainScreen();
        String address = "C0:FF:EE:00:D7:01";
        BleButton button;
        // Static on the host, so it is restored in finally; otherwise later tests would get tokens
        // that expire at once.
        long lifetime = CloudServer.deviceTokenLifetimeMillis;
        try {
            CloudServer.deviceTokenLifetimeMillis = 1; // the first token has expired when it is used
            button = connectedButton(address);
            // Waits while the lifetime is still 1 ms, so the stored token is the expired one.
            waitFor(() -> !device(address).getToken().isEmpty());
        } finally {
            CloudServer.deviceTokenLifetimeMillis = lifetime;
        }
        String expired = device(address).getToken();
        // On connection the list screen asks the cloud for the shell's colour.
        waitFor(() -> !device(address).getColor().isEmpty());

        // 402: the app refreshes the token and sends the click again, with the UTC offset in force,
        // daylight saving included.
        boolean berlinSummer = TimeZone.getTimeZone("Europe/Berlin").inDaylightTime(new Date());
        TimeZone zone = TimeZone.getDefault();
        // When Berlin is on summer time the offset is 2.0. Otherwise Sydney is used, which is then
        // on its own daylight time at 11.0, so both branches check an offset that includes
        // daylight saving.
        TimeZone.setDefault(TimeZone.getTimeZone(berlinSummer ? "Europe/Berlin" : "Australia/Sydney"));
        try {
            button.press(2);
            waitFor(() -> triggered(address, 2));
        } finally {
            // Restored in finally because the default zone is shared by the whole JVM.
            TimeZone.setDefault(zone);
        }
        // The refresh after the 402 replaced the expired token.
        assertFalse(expired.equals(device(address).getToken()));
        assertTrue(Hosts.cloud.triggers().stream().anyMatch(t -> t.contains(address)
                && t.contains("\"time_zone\":\"" + (berlinSummer ? "2.0" : "11.0") + "\"")));
    }

    @Test
    public void refusedTriggers() {
        logIn();
        MainActivity main = mainScreen();
        String address = "C0:FF:EE:00:D7:02";
        BleButton button = connectedButton(address);
        waitFor(() -> !device(address).getToken().isEmpty());

        // 403: the server does not know the token; the app drops it and asks the device again.
        app.qmoteManager.setToken(address, "unknown-token", "x");
        button.press(1);
        // Waits until a fresh token replaces the planted one.
        waitFor(() -> !device(address).getToken().isEmpty() && !device(address).getToken().equals("unknown-token"));
        button.press(4);
        // A press with the fresh token is accepted.
        waitFor(() -> triggered(address, 4));

        // 416: the session ended elsewhere; the click ends it here too and the list goes to the intro.
        assertEquals(200, request("DELETE", "/api/users/sign_out", session()));
        button.press(5);
        waitFor(() -> !app.cloudService.isLoggedIn());
        // The main screen goes to the intro once the session is gone.
        awaitStart(main, IntroActivity.class);
    }

    @Test
    public void revokeCloudIds() {
        logIn();
        CloudActivity screen = accountScreen(mainScreen());
        String address = "C0:FF:EE:00:D6:01";
        connectedButton(address);
        waitFor(() -> !device(address).getToken().isEmpty());
        // Kept so the test can show the server refuses it after revoking.
        String token = device(address).getToken();

        click(screen, R.id.btn_revoke);
        ok(shownMessage());
        assertEquals(app.getString(R.string.cloud_id_revoke_success), awaitMessage());
        // Revoking clears this device's stored token.
        assertEquals("", device(address).getToken());
        final int[] code = {-1};
        // Sent directly with the old token; 403 means the server no longer knows it.
        app.cloudService.sendTrigger(token, 1, null, "", null, null, (c, r, t) -> code[0] = c);
        waitFor(() -> code[0] == 403);
    }

    // ---- D8: sync ----

    @Test
    public void configOfferedAgainAfterReAdding() {
        logIn();
        final int[] code = {-1};
        app.cloudService.getVQmote((c, r, t) -> code[0] = c); // the trial, as the purchase screen starts it
        // Waits for 0 before the main screen opens.
        waitFor(() -> code[0] == 0);
        MainActivity main = mainScreen();
        String address = addVirtualDevice(main);

        // Rename on the edit screen (a long press on the list row opens it).
        ListView list = main.findViewById(R.id.main_qmote_list);
        // The listener is called directly, at position 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        EditActivity edit = open(EditActivity.class, awaitStart(main, EditActivity.class));
        click(edit, R.id.edit_rename_btn);
        MessageDialog ask = shownMessage();
        type(ask, R.id.content_input_edit, "Desk");
        ok(ask);
        final String[] cloud = {""};
        // Each pass starts two more async calls and cloud[0] may mix answers from earlier passes,
        // so only contains checks are used, for the name in both the device list and the config.
        waitFor(() -> {
            app.cloudService.getDeviceList((c, r, t) -> cloud[0] = r);
            app.cloudService.getAppConfig(address, (c, r, t) -> cloud[0] += t);
            return cloud[0].contains("\"device_name\":\"Desk\"") && cloud[0].contains("\"name\":\"Desk\"");
        });

        // Remove it (the edit screen's menu), then add it again: the saved config is offered.
        Toolbar bar = edit.findViewById(R.id.tbEdit);
        // The menu's first item removes the device, after a confirmation.
        bar.getMenu().performIdentifierAction(bar.getMenu().getItem(0).getItemId(), 0);
        ok(shownMessage());
        assertNull(device(address));
        waitFor(() -> {
            app.cloudService.getDeviceList((c, r, t) -> cloud[0] = r);
            // The server's device list is empty before the device is added again.
            return cloud[0].equals("[]");
        });
        // The same address comes back, and the app offers to reload the config saved for it.
        assertEquals(address, addVirtualDevice(main));
        assertEquals(app.getString(R.string.sync_reload), awaitMessage());
        ok(shownMessage());
        idle();
        // Accepting restores the name saved before the removal.
        assertEquals("Desk", device(address).getDeviceName());
    }

    @Test
    public void pushTokenRegistered() {
        String email = logIn();
        MainActivity main = mainScreen();
        // Answers the permission request as granted, and the app then registers its push token
        // with the server.
        main.onRequestPermissionsResult(117, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> !Hosts.cloud.pushTokens(email).isEmpty());
        // The server holds the same token the app saved in its preferences.
        assertEquals(app.getSharedPreferences("GCM_SP", 0).getString("gcm_token", ""),
                Hosts.cloud.pushTokens(email).values().iterator().next());
    }

    // ---- D9: e-mail through the cloud ----

    @Test
    public void clickSendsMail() {
        String email = logIn();
        String address = "C0:FF:EE:00:D9:01";
        BleButton button = connectedButton(address);
        // The action is added to the device's manager before the press, so the press finds it.
        device(address).getManager().add(new Action(address, 2, 7, true, 1,
                new ApiError(1, "friend@example.com", "", "Meet at 5\nbye")));
        button.press(2);
        waitFor(() -> Hosts.cloud.mails().stream().anyMatch(m -> m.to.equals("friend@example.com")));
        // reduce keeps the last matching mail.
        CloudServer.Mail mail = Hosts.cloud.mails().stream().filter(m -> m.to.equals("friend@example.com")).reduce((a, b) -> b).get();
        assertEquals(app.getString(R.string.email_title), mail.subject);
        // The body begins with the sender line and the account's address, and the message's
        // newline becomes a br tag.
        assertEquals(app.getString(R.string.email_body_from) + email + "<br><br>Meet at 5<br>bye", mail.body);
    }
}
