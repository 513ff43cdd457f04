/*
 * Robolectric tests drive the app's screens end to end against simulated Bluetooth buttons and the
 * app's cloud client: the launcher and intro, the main device list, scanning and adding, the edit
 * screen, the navigation drawer and the about screen. Most tests call logIn() so that launch()
 * routes to MainActivity, then main() builds that screen, starts QService from the intent the
 * screen sent and binds the two by hand. Every controller built through start() and the one
 * service are recorded in fields so that leave() can pause and destroy them after each test.
 * Asynchronous steps are awaited with waitFor, while idle() and later() run or advance the main
 * looper for timing-based checks.
 */
package com.norterix.qmote;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norterix.qmote.activity.AboutActivity;
import com.norterix.qmote.activity.ActionActivity;
import com.norterix.qmote.activity.CloudActivity;
import com.norterix.qmote.activity.EditActivity;
import com.norterix.qmote.activity.IntroActivity;
import com.norterix.qmote.activity.LaunchActivity;
import com.norterix.qmote.activity.MainActivity;
import com.norterix.qmote.activity.SignUpActivity;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.event.ParamHolder;
import com.norterix.qmote.fragment.MessageDialog;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.stub.BleButton;
import com.norterix.qmote.util.Logger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Area C: intro, main screen, scan and add, edit device, drawer, about (jobs C1-C6). */
public class ScreensTest extends AppTest {
    /**
     * Fixed address shared by the simulated button and the stored device record, so both refer to
     * the same device.
     */
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * Set only by main(); row() and edit() read it, so they need main() to have run first.
     */
    private MainActivity main;
    /**
     * Every activity controller built through start(), kept so leave() can pause them in the same
     * order they were built.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Stays null in tests that never call main(), which is why leave() checks it before
     * destroying.
     */
    private ServiceController<QService> service;

    /** Screens and service leave the app's EventBus, so the next test starts clean. */
    @After
    public void leave() {
        // Pausing each screen built through start() is what the doc comment above relies on to
        // detach it from the EventBus.
        for (ActivityController<?> c : started) c.pause();
        if (service != null) service.destroy();
    }

    /**
     * Builds, creates, starts and resumes the activity via setup(), then records its controller
     * for cleanup in leave().
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /** The screen the launcher routes to, once the user grants what it asks for. */
    private Intent launch() {
        // A null intent here is a plain start of the launcher screen.
        LaunchActivity activity = start(LaunchActivity.class, null);
        // The launcher's first started activity is the platform's permission request, which
        // carries the requested names in its extra.
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] permissions = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Granting in the shadow application first makes later permission checks by the app
        // succeed, not just the result callback below.
        shadowOf(app).grantPermissions(permissions);
        // A fresh int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        activity.onRequestPermissionsResult(1111, permissions, new int[permissions.length]);
        // The second started activity is the route the launcher chose after the grant: the main
        // screen when logged in, the intro otherwise.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** From the app's start with a stored session: the main screen, its service running and bound to it. */
    private MainActivity main() {
        Intent intent = launch();
        // Fails fast if no session was stored by logIn(), since the launcher would then route to
        // the intro instead.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        main = start(MainActivity.class, intent);
        // Robolectric records started services without running them, so the intent the main screen
        // sent is taken and the service is built from it here.
        Intent start = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(QService.class, start).create().startCommand(0, 1);
        // Binding is also not performed by Robolectric, so the service's binder is handed to the
        // activity's onServiceConnected directly.
        main.onServiceConnected(start.getComponent(), service.get().onBind(start));
        // Clears launches made during start-up so that next(main) later only sees activities
        // started by the test's own clicks.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(long millis) {
        // Moves the main looper's clock forward by the given time and runs the tasks that fall
        // due, e.g. later(200) lets a 200 ms delayed post fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The newest message dialog still showing. */
    private static MessageDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searching from the end returns the newest match; dismissed dialogs stay in the shown
        // list, so isShowing() filters them out.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof MessageDialog && shown.get(i).isShowing()) {
                return (MessageDialog) shown.get(i);
            }
        }
        // A null result is what tests assert when no message dialog should be open.
        return null;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tvContent)).getText().toString();
    }

    private static void ok(Dialog dialog) {
        // Clicking the positive button and then idling lets any follow-up dialog or callback
        // posted by the click appear before the next check.
        dialog.findViewById(R.id.btnPositive).performClick();
        idle();
    }

    private static ListView rows(Dialog dialog, int id) {
        ListView list = dialog.findViewById(id);
        // A ListView under Robolectric has no child rows until populateItems() lays them out, so
        // getChildAt would return null without it.
        shadowOf(list).populateItems();
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails the test if the activity started nothing, instead of returning null to the caller.
        assertNotNull(intent);
        return intent;
    }

    private QmoteDevice store(String cloudId) {
        // The record uses volume 50 and feedback 4 with no token; an empty cloud id leaves it
        // unrecognized, as the row tests expect.
        app.qmoteManager.addQmote(new QmoteDevice(ADDRESS, "Mine", cloudId, 0, "", 50, "", "", 4, ""));
        // The stored instance is returned rather than the one passed in, because adding an address
        // already stored keeps the existing record.
        return app.qmoteManager.findQmote(ADDRESS);
    }

    /** The stored device's row on the main screen. */
    private View row() {
        ListView list = main.findViewById(R.id.main_qmote_list);
        shadowOf(list).populateItems();
        // Only one device is stored in these tests, so the first row is its row.
        return list.getChildAt(0);
    }

    /**
     * Without logIn() the launcher routes to the intro, whose four pages and two entry buttons are
     * checked here.
     */
    @Test
    public void introPagesOpenLogInAndSignUp() {
        Intent intent = launch();
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());
        IntroActivity intro = start(IntroActivity.class, intent);
        android.support.v4.view.ViewPager pager = intro.findViewById(R.id.viewPager_intro);
        assertEquals(4, pager.getAdapter().getCount());
        // With page 1 current the pager keeps pages 0, 1 and 2 as children, which is why three
        // titles are collected below.
        pager.setCurrentItem(1);
        idle();
        java.util.Set<String> titles = new java.util.HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) titles.add(text(pager.getChildAt(i), R.id.txt_intro_title));
        // page 0 is the logo alone, page 1 its title and text
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("", app.getString(R.string.intro_title_2), app.getString(R.string.intro_title_3))), titles);
        // The pager's dot image is expected to show the drawable for the second of four pages once
        // page 1 is current.
        assertEquals(R.drawable.dot4_2, shadowOf(((android.widget.ImageView) intro.findViewById(R.id.img_pager_dots)).getDrawable()).getCreatedFromResId());
        intro.findViewById(R.id.btn_login_page).performClick();
        Intent login = next(intro);
        assertEquals(SignUpActivity.class.getName(), login.getComponent().getClassName());
        // The log-in button opens the sign-up screen with type 2; the create button below opens it
        // with type 1.
        assertEquals(2, login.getIntExtra("type", 0));
        intro.findViewById(R.id.btn_create_page).performClick();
        assertEquals(1, next(intro).getIntExtra("type", 0));
    }

    /**
     * Checks a stored device's row on the main screen: its name, the unrecognized note, and the
     * icon's selected state following the connection and blinking on a press.
     */
    @Test
    public void mainListsDevicesWithLiveStateAndBlinksOnClick() {
        // The button is created before main() so it is already in range when the service starts
        // connecting.
        BleButton button = new BleButton(ADDRESS, Logger.defaultName(ADDRESS));
        logIn();
        store("");
        main();
        View row = row();
        assertEquals("Mine", text(row, R.id.txt_qmote_name));
        assertEquals(app.getString(R.string.unrecognized_device), text(row, R.id.txt_note));
        View icon = row.findViewById(R.id.img_qmote);
        // The icon being selected is the row's sign that the device is connected, so the test
        // waits for the connection through it.
        waitFor(icon::isSelected);
        assertTrue(button.press(1));
        idle();
        // Right after a press the icon is deselected, and 200 ms later it is selected again, which
        // is the blink.
        assertFalse(icon.isSelected());
        later(200);
        assertTrue(icon.isSelected());
        button.drop();
        // Dropping the button clears the icon once the service reports the disconnection.
        waitFor(() -> !icon.isSelected());
        // a state event of an address no longer stored changes nothing
        main.onEventMainThread(new ParamHolder(Map.of("key_event", "com.norterix.qmote.conneted", "key_address", "C0:FF:EE:00:00:99")));
        assertFalse(icon.isSelected());
    }

    /** Polls a cloud request until its reply message passes the test. */
    private static void waitForCloud(java.util.function.Consumer<CloudClient.ResultCallback> request, java.util.function.Predicate<String> test) {
        // Arrays of one element let the lambdas below write the reply and the in-flight flag,
        // which plain locals captured by a lambda cannot be.
        String[] reply = {""};
        boolean[] pending = {false};
        waitFor(() -> {
            // A reply is only tested when no request is in flight, so the check never reads a
            // value that is being replaced; the first check sees the empty starting reply.
            if (!pending[0] && test.test(reply[0])) return true;
            if (!pending[0]) {
                pending[0] = true;
                // At most one request is outstanding; its callback stores the message text, with a
                // null message becoming the string "null", and clears the flag so the next poll
                // can send again.
                request.accept((c, m, v) -> { reply[0] = String.valueOf(m); pending[0] = false; });
            }
            return false;
        });
    }

    /** The add button, a scan that finds the button, a tap on its row. */
    private void scanAndPick(BleButton button) {
        // Network location is switched on before the add button is pressed, so the scan starts
        // with a location provider enabled.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        main.findViewById(R.id.fab_qmote).performClick();
        idle();
        // The returned count of 1 shows exactly one running scan received the button's
        // advertisement.
        assertEquals(1, button.advertise());
        ListView found = rows(dialog(), R.id.lvContent);
        // A found button is listed under its default name, which is derived from its address.
        assertEquals(Logger.defaultName(button.address), text(found.getChildAt(0), R.id.text_name));
        shadowOf(found).performItemClick(0);
        idle();
    }

    /** A configuration saved in the cloud for this button earlier (e.g. on another phone). */
    private void savedInCloud(String name) {
        store("");
        // Renaming while the record exists gives the cloud a saved name; the local record is then
        // removed so only the cloud copy remains.
        app.qmoteManager.rename(ADDRESS, name);
        app.qmoteManager.removeQmote(ADDRESS);
        // Waits until the cloud answers "true" for this address, meaning the configuration is
        // there before the app sees the button again.
        waitForCloud(cb -> app.cloudService.getAppConfig(ADDRESS, cb), "true"::equals);
    }

    private void waitForReloadOffer() {
        // The offer is recognised by its message text, since other message dialogs can also be
        // showing.
        waitFor(() -> dialog() != null && message(dialog()).equals(app.getString(R.string.sync_reload)));
    }

    /**
     * Scans for a button whose configuration is already in the cloud, adds it, and accepts the
     * offer to reload that configuration.
     */
    @Test
    public void scanFindsTheButtonAndAddsIt() {
        logIn();
        savedInCloud("Kitchen");
        main();
        // With no device stored yet the tutorial panel shows; adding the device hides it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_tutorial).getVisibility());
        BleButton button = new BleButton(ADDRESS, Logger.defaultName(ADDRESS));
        scanAndPick(button);
        assertNotNull(app.qmoteManager.findQmote(ADDRESS));
        assertEquals(View.GONE, main.findViewById(R.id.layout_tutorial).getVisibility());
        // bonded, connected, coloured from the cloud
        waitFor(() -> button.isConnected() && button.buttonNotifying);
        // The add flow bonds the device with the system, not only connects to it.
        assertEquals(android.bluetooth.BluetoothDevice.BOND_BONDED, button.device.getBondState());
        waitFor(() -> !app.qmoteManager.findQmote(ADDRESS).getColor().isEmpty());
        // The colour is filled in from the cloud and is expected not to be the "virtual_qmote"
        // value.
        assertNotEquals("virtual_qmote", app.qmoteManager.findQmote(ADDRESS).getColor());
        // once the cloud knows the button, the app offers the saved configuration
        waitForReloadOffer();
        ok(dialog());
        // Accepting the offer restores the cloud's saved name in both the record and the visible
        // row.
        assertEquals("Kitchen", app.qmoteManager.findQmote(ADDRESS).getDeviceName());
        assertEquals("Kitchen", text(row(), R.id.txt_qmote_name));
    }

    /** Another stored button that gets its cloud token meanwhile does not cancel the offer. */
    @Test
    public void reloadOfferSurvivesAnotherButtonsToken() {
        logIn();
        savedInCloud("Kitchen");
        // The other button is dropped at once so it cannot get its token before the new button has
        // been picked.
        BleButton other = new BleButton("C0:FF:EE:00:00:02", "Other");
        other.drop();
        QmoteDevice stored = new QmoteDevice(other.address, "Other", "", 0, "", 50, "", "", 4, "");
        app.qmoteManager.addQmote(stored);
        main();
        BleButton button = new BleButton(ADDRESS, Logger.defaultName(ADDRESS));
        button.drop();
        scanAndPick(button);
        // The other button is restored first and gets its token before the new one does, which is
        // the event order the offer has to survive.
        other.restore();
        waitFor(() -> !stored.getToken().isEmpty());
        button.restore();
        waitFor(() -> !app.qmoteManager.findQmote(ADDRESS).getToken().isEmpty());
        waitForReloadOffer();
    }

    /** Opens the edit screen of the stored device with a long press on its row. */
    private EditActivity edit() {
        ListView list = main.findViewById(R.id.main_qmote_list);
        shadowOf(list).populateItems();
        // The long-click listener is called directly with row 0, since Robolectric performs no
        // real long press on list items.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        Intent intent = next(main);
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        return start(EditActivity.class, intent);
    }

    /**
     * Covers the edit screen of an unrecognized device: rename with its blank-name warning and
     * cloud sync, find-phone volume, feedback bits and deletion.
     */
    @Test
    public void editRenamesSetsVolumeAndFeedbackAndDeletes() {
        BleButton button = new BleButton(ADDRESS, Logger.defaultName(ADDRESS));
        // Keeping the button out of range holds back its token, so the first rename stays local.
        button.drop();
        logIn();
        QmoteDevice device = store("");
        main();
        EditActivity edit = edit();
        // The device-feature section stays hidden for a device without a cloud id.
        assertEquals(View.GONE, edit.findViewById(R.id.edit_func_layout).getVisibility());
        // a blank name gets the warning, whose OK opens the rename dialog again
        edit.findViewById(R.id.edit_rename_btn).performClick();
        MessageDialog rename = dialog();
        ((TextView) rename.findViewById(R.id.content_input_edit)).setText("  ");
        ok(rename);
        // A name of only spaces is treated as blank and gets the warning instead of a rename.
        assertEquals(app.getString(R.string.caution_c_blank_field), message(dialog()));
        ok(dialog());
        rename = dialog();
        ((TextView) rename.findViewById(R.id.content_input_edit)).setText("Desk");
        ok(rename);
        assertEquals("Desk", device.getDeviceName());
        assertEquals("Desk", ((TextView) edit.findViewById(R.id.edit_name_text)).getText().toString());
        // no device token yet: nothing goes to the cloud; with one, the cloud gets the name
        button.restore();
        // Once the restored button has given the device its token, the next rename is also sent to
        // the cloud.
        waitFor(() -> !device.getToken().isEmpty());
        edit.findViewById(R.id.edit_rename_btn).performClick();
        rename = dialog();
        ((TextView) rename.findViewById(R.id.content_input_edit)).setText("Desk 2");
        ok(rename);
        // Polls the cloud's device list until it holds the new name; a missing error dialog shows
        // the request succeeded.
        waitForCloud(app.cloudService::getDeviceList, list -> list.contains("Desk 2"));
        assertNull("no cloud error", dialog());

        edit.findViewById(R.id.edit_find_phone_btn).performClick();
        MessageDialog volume = dialog();
        ((SeekBar) volume.findViewById(R.id.volume_seekbar)).setProgress(70);
        ok(volume);
        // The seek bar's progress becomes the device's find-phone volume as it is.
        assertEquals(70, device.getFindPhoneVolume());

        // feedback 4 = "100": click sound on, vibration and notification off
        edit.findViewById(R.id.edit_feedback_btn).performClick();
        MessageDialog feedback = dialog();
        android.view.ViewGroup content = feedback.findViewById(R.id.llContent);
        // The feedback choices are the last child of the dialog's content, a list with one row per
        // bit.
        ListView bits = (ListView) content.getChildAt(content.getChildCount() - 1);
        shadowOf(bits).populateItems();
        android.widget.CheckBox sound = bits.getChildAt(0).findViewById(R.id.check_qmote);
        android.widget.CheckBox note = bits.getChildAt(2).findViewById(R.id.check_qmote);
        assertTrue(sound.isChecked());
        assertFalse(note.isChecked());
        sound.performClick();
        note.performClick();
        ok(feedback);
        // Starting from 4, written "100", turning the sound off and the notification on gives
        // "001", which is 1.
        assertEquals(1, device.getFeedback());

        android.view.Menu menu = ((android.support.v7.widget.Toolbar) edit.findViewById(R.id.tbEdit)).getMenu();
        // The first toolbar menu item is the delete; its confirmation's OK removes the record and
        // finishes the screen.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        ok(dialog());
        assertNull(app.qmoteManager.findQmote(ADDRESS));
        assertTrue(edit.isFinishing());
    }

    /**
     * With a cloud id and a connected button, the edit screen shows the device features: firmware
     * link, response time, device info, auto wake-up and factory reset.
     */
    @Test
    public void editReachesTheDeviceFeaturesOfARecognizedDevice() {
        BleButton button = new BleButton(ADDRESS, Logger.defaultName(ADDRESS));
        logIn();
        // recognised (cloud id set), a known shell, firmware older than 2.25
        app.qmoteManager.addQmote(new QmoteDevice(ADDRESS, "Mine", "OK", 0, "", 50, "blue_slate", "", 4, "2.20"));
        QmoteDevice device = app.qmoteManager.findQmote(ADDRESS);
        main();
        // A non-zero status means the service has reported the device's state, which the feature
        // checks below rely on.
        waitFor(() -> button.isConnected() && button.buttonNotifying && device.getStatus() != 0);
        EditActivity edit = edit();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_func_layout).getVisibility());
        edit.findViewById(R.id.edit_firmware_btn).performClick();
        // The firmware button opens the support page for the device's firmware in a browser
        // intent.
        assertEquals("https://vendor.example/support#collapseE07", next(edit).getDataString());

        // response time: the device's setting is read, the picked one written
        button.responseTime = 0;
        edit.findViewById(R.id.edit_response_btn).performClick();
        // The response dialog only appears after the device's setting has been read, so the test
        // waits for the seek bar to exist.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.response_seekbar) != null);
        MessageDialog response = dialog();
        SeekBar seek = response.findViewById(R.id.response_seekbar);
        // A device response time of 0 is shown as progress 1; picking progress 0 is expected to be
        // written to the device as 112.
        assertEquals(1, seek.getProgress());
        seek.setProgress(0);
        ok(response);
        waitFor(() -> button.responseTime == 112);

        // device info: ten rows, filled from the device one request after another
        edit.findViewById(R.id.edit_info_btn).performClick();
        MessageDialog info = dialog();
        ListView infoRows = info.findViewById(R.id.listInDialog);
        // The bonded rate is waited for as the sign that the successive info requests have reached
        // it, before the rows are laid out.
        waitFor(() -> !android.text.TextUtils.isEmpty(device.getDeviceInfo().bondedRate));
        shadowOf(infoRows).populateItems();
        assertEquals(10, infoRows.getCount());
        // Rows 1 and 4 show the simulated button's model and manufacturer as it reports them.
        assertEquals(button.model, text(infoRows.getChildAt(1), R.id.item_device_info_line1_text));
        assertEquals(button.manufacturer, text(infoRows.getChildAt(4), R.id.item_device_info_line1_text));
        assertEquals("1 / 8", text(infoRows.getChildAt(8), R.id.item_device_info_line1_text));
        assertEquals("87 %", text(infoRows.getChildAt(9), R.id.item_device_info_line1_text));
        info.dismiss();

        // auto wake-up
        ToggleButton wakeUp = edit.findViewById(R.id.tg_btn_auto_wakeup);
        boolean on = wakeUp.isChecked();
        wakeUp.performClick();
        // Whatever the toggle showed first, one click is expected to flip the device's feature
        // flag to the opposite.
        waitFor(() -> button.featureOn == !on);

        // factory reset: the device resets, then the app restores the defaults
        edit.findViewById(R.id.edit_reset_btn).performClick();
        ok(dialog());
        // A factory reset is done once the device has reset and the record's name is back to the
        // default derived from the address.
        waitFor(() -> button.resets == 1 && Logger.defaultName(ADDRESS).equals(device.getDeviceName()));
        edit.onBackPressed();
        // Back on the edit screen finishes it.
        assertTrue(edit.isFinishing());
    }

    /**
     * The drawer has six entries; each is clicked and checked for the screen, link or dialog it
     * opens.
     */
    @Test
    public void drawerOpensAccountLinksLicencesWhatsNewAndAbout() {
        logIn();
        main();
        ListView drawer = main.findViewById(R.id.main_navigation_list);
        shadowOf(drawer).populateItems();
        assertEquals(6, drawer.getCount());
        shadowOf(drawer).performItemClick(0);
        assertEquals(CloudActivity.class.getName(), next(main).getComponent().getClassName());
        // Entries 1 and 3 open web links, so only the intent's data string is compared.
        shadowOf(drawer).performItemClick(1);
        assertEquals(app.getString(R.string.link_tutorial), next(main).getDataString());
        shadowOf(drawer).performItemClick(3);
        assertEquals(app.getString(R.string.link_faq), next(main).getDataString());
        // Entry 2 opens a dialog listing four licences; it is dismissed so the next click opens a
        // fresh dialog.
        shadowOf(drawer).performItemClick(2);
        ListView licences = rows(dialog(), R.id.lvContent);
        assertEquals(4, licences.getCount());
        assertEquals(app.getString(R.string.license_event_bus), text(licences.getChildAt(1), R.id.item_txtDefault));
        dialog().dismiss();
        shadowOf(drawer).performItemClick(4);
        assertEquals(app.getString(R.string.whats_new_content), message(dialog()));
        dialog().dismiss();
        shadowOf(drawer).performItemClick(5);
        assertEquals(AboutActivity.class.getName(), next(main).getComponent().getClassName());
    }

    /**
     * Checks the about screen's version text, website and mail links, and the log shown on a long
     * press.
     */
    @Test
    public void aboutShowsVersionLinksAndDeviceLog() {
        AboutActivity about = start(AboutActivity.class, new Intent(app, AboutActivity.class));
        // The version shown is the app's version name, which is "1.0" in the test build.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.textVersionName)).getText().toString());
        about.findViewById(R.id.textNorterixWebsite).performClick();
        assertEquals(app.getString(R.string.link_norterix_website), next(about).getDataString());
        about.findViewById(R.id.textSupportMail).performClick();
        // The mail click wraps the mail intent in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent mail = next(about).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.links_support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The history is a static list shared across tests, so it is cleared before the empty case
        // is checked.
        QApplication.history.clear();
        about.findViewById(R.id.btnQmoteLog).performLongClick();
        // With no entries, a long press shows a toast instead of a dialog.
        assertEquals(app.getString(R.string.cloud_log_empty), ShadowToast.getTextOfLatestToast());
        QApplication.history.add("12:00| Mine| Service\nStart");
        about.findViewById(R.id.btnQmoteLog).performLongClick();
        ListView log = rows(dialog(), R.id.listInDialog);
        // Each history entry becomes one row, with its line break kept.
        assertEquals("12:00| Mine| Service\nStart", ((TextView) log.getChildAt(0)).getText().toString());
    }

    /** A second launcher start into a running task finishes quietly and leaves the service running. */
    @Test
    public void duplicateLaunchLeavesTheServiceRunning() {
        // The service is listed as already running in the shadow ActivityManager, as a second
        // launch from the launcher would find it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, QService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<LaunchActivity> c = Robolectric.buildActivity(LaunchActivity.class, launcher);
        // Not being the task root with a launcher intent marks this as a duplicate start; only
        // create() runs, so the check happens in onCreate.
        shadowOf(c.get()).setIsTaskRoot(false);
        c.create();
        assertTrue(c.get().isFinishing());
        // Neither a stopped service nor a started activity may be recorded, so the running service
        // is left alone.
        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    /** The timeout of a scan the user ended early does not cut short the scan after it. */
    @Test
    public void rescanRunsItsFullTime() {
        // Guards against a first scan's timeout cutting short the rescan that follows it.
        logIn();
        main();
        BleButton button = new BleButton(ADDRESS, Logger.defaultName(ADDRESS));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Pressing the add button before the floating button opens the scan with both its spinner
        // and its selection dialog.
        main.findViewById(R.id.btnAdd).performClick();
        main.findViewById(R.id.fab_qmote).performClick();
        idle();
        Dialog spinner = ShadowDialog.getLatestDialog();
        MessageDialog select = dialog();
        // The first scan runs for 5 s before the user cancels its spinner; advertise() then
        // returns 0, meaning no scan is running.
        later(5000);
        spinner.cancel();
        idle();
        assertEquals(0, button.advertise());
        select.findViewById(R.id.ibRefresh).performClick();
        idle();
        // 26 s after the refresh the rescan still receives the advertisement; a timeout left over
        // from the first scan would already have ended it.
        later(26000);
        assertEquals(1, button.advertise());
        later(10000);
        // After 10 s more the rescan has ended, yet the button found during it stays listed as one
        // row.
        assertEquals(0, button.advertise());
        assertEquals(1, select.<ListView>findViewById(R.id.lvContent).getAdapter().getCount());
    }

    /** A tap on a row opens the device's actions, once the cloud has recognised it. */
    @Test
    public void rowTapOpensActionsOfRecognizedDevicesOnly() {
        // An unrecognized device shows a caution instead of opening its actions; after the cloud
        // id is set the same tap opens ActionActivity.
        logIn();
        QmoteDevice device = store("");
        main();
        ListView list = main.findViewById(R.id.main_qmote_list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        assertEquals(app.getString(R.string.caution_c_unrecognized_device1), message(dialog()));
        assertNull(shadowOf(main).getNextStartedActivity());
        // Setting the cloud id on the stored instance is enough; the list is not laid out again
        // before the second tap.
        device.setCloudId("OK");
        shadowOf(list).performItemClick(0);
        Intent actions = next(main);
        assertEquals(ActionActivity.class.getName(), actions.getComponent().getClassName());
        assertEquals(ADDRESS, actions.getStringExtra("key_address"));
    }
}
