/*
 * Robolectric tests that walk a device's actions from the action list through the click choice,
 * the function choice and each function's set-up page, then check what reached the database.
 * openList registers a device and opens its list, which sets the address and list fields.
 * selectClick and selectFunction follow each started intent to the next screen, and selectFunction
 * stores that screen's controller in setup, which link relies on. save hands the set-up page's
 * result intent back to the stored list controller, so openList must run before any save. stored
 * reloads a click's actions into a fresh ActionManager, while actions() reads the device's
 * in-memory manager. app, logIn and waitFor are inherited from AppTest.
 */
package com.norterix.qmote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.norterix.qmote.activity.ActionActivity;
import com.norterix.qmote.activity.ActionSetActivity;
import com.norterix.qmote.activity.SelectClickActivity;
import com.norterix.qmote.activity.SelectFunctionActivity;
import com.norterix.qmote.activity.WebActivity;
import com.norterix.qmote.manager.ActionManager;
import com.norterix.qmote.manager.QmoteManager;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.ApiError;
import com.norterix.qmote.model.DeviceEntry;
import com.norterix.qmote.model.DeviceInfo;
import com.norterix.qmote.model.GeoFence;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.model.Receiver;
import com.norterix.qmote.model.RequestInfo;
import com.norterix.qmote.model.StringPair;
import com.norterix.qmote.model.ThermostatMode;
import com.norterix.qmote.model.TypedEvent;
import com.norterix.qmote.model.ValuePair;
import com.norterix.qmote.model.WemoInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewGroup;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** E1-E3: a device's action list, choosing a click and a function, and each function's set-up page. */
@Config(shadows = {ActionSetupTest.RealTabHost.class, ActionSetupTest.RealTabSpec.class})
public class ActionSetupTest extends AppTest {
    /** Robolectric's TabHost shadow keeps tabs out of the TabWidget; these two let the real TabHost run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Declaring this shadow replaces the default TabSpec shadow with one that overrides no method.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** The platform's geocoding back end, which the test machine lacks: one named place, a street at any point. */
    @Implements(Geocoder.class)
    public static class Gazetteer {
        /** The thread that asked last: once it has ended, the answer has been handed on. */
        static Thread worker;

        /**
         * Code that checks for a geocoder before using one sees this true, so the lookup paths run
         * instead of being skipped.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Records the calling thread first, then wraps a single US-locale Address with the line on
         * index 0 and the given coordinates, so every lookup yields exactly one result.
         */
        static List<Address> place(String line, double latitude, double longitude) {
            worker = Thread.currentThread();
            Address a = new Address(Locale.US);
            a.setAddressLine(0, line);
            a.setLatitude(latitude);
            a.setLongitude(longitude);
            return Collections.singletonList(a);
        }

        /**
         * Every point gets the same street, with the coordinates echoed back unchanged, so the
         * tapped position still reaches the saved place; max is ignored.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return place("1 Harbour Road", latitude, longitude);
        }

        /**
         * The name must equal "Central Station" exactly, case included. The ride test expects its
         * 25.048, 121.517 to be saved. Any other name gets an empty list, and the bounds and max
         * are ignored.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double s, double w, double n, double e) {
            return name.equals("Central Station") ? place("Central Station", 25.048, 121.517) : Collections.emptyList();
        }
    }

    /** The phone's contacts: Ann, with a phone number and an e-mail address. */
    public static class Contacts extends ContentProvider {
        /**
         * The path alone picks the columns: /data/emails gives data1, /data/phones gives
         * display_name, contact_id and data1, and anything else gives display_name and _id. There
         * is always one row, for contact 7, whatever projection, selection or appended id is asked
         * for. The phone number keeps its spaces, which the tests expect to be removed before
         * saving.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            MatrixCursor rows = new MatrixCursor(path.startsWith("/data/emails") ? new String[]{"data1"}
                    : path.startsWith("/data/phones") ? new String[]{"display_name", "contact_id", "data1"}
                    : new String[]{"display_name", "_id"});
            rows.addRow(path.startsWith("/data/emails") ? new Object[]{"ann@example.com"}
                    : path.startsWith("/data/phones") ? new Object[]{"Ann", 7, "0912 345 678"} : new Object[]{"Ann", 7});
            return rows;
        }

        /**
         * onCreate returning true lets the provider count as started; the write methods change
         * nothing and report nothing done.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // Address of the device that openList registers; the mode-3 tag and the virtual device use
    // their own addresses.
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    /** Row of each function id (0-25) in SelectFunctionActivity's list. */
    static final int[] ROW = {0, 1, 9, 2, 15, 11, 13, 16, 14, 3, 5, 7, 10, 24, 12, 4, 19, 17, 20, 18, 25, 8, 6, 21, 23, 22};

    // Set by openList and read by actions() and stored(); list is replaced on each openList, and
    // setup only by selectFunction, so a set-up page opened from the edit menu leaves setup
    // pointing at the earlier page.
    String address;
    ActivityController<ActionActivity> list;
    ActivityController<ActionSetActivity> setup;

    /** A device stored as MainActivity.addQmote stores one, with a cloud id ("OK"); its action list opened as the main screen opens it. */
    ActionActivity openList() {
        QmoteDevice q = new QmoteDevice(ADDRESS, "Button 0001", "", 1, "", 50, "", "", 4, "");
        q.setCloudId("OK");
        // addQmote must accept the device; otherwise the test stops before the list opens for an
        // unknown address.
        assertTrue(app.qmoteManager.addQmote(q));
        return openList(q);
    }

    // setup() takes the list through create, start and resume with the address as key_address; the
    // controller is kept so save can deliver later intents to the same activity.
    ActionActivity openList(QmoteDevice q) {
        address = q.getAddress();
        list = Robolectric.buildActivity(ActionActivity.class,
                new Intent(app, ActionActivity.class).putExtra("key_address", address)).setup();
        return list.get();
    }

    // Looks the device up again by address and returns its live manager, so changes the activity
    // made show without reloading from the database.
    ActionManager actions() {
        return app.qmoteManager.findQmote(address).getManager();
    }

    /** The actions of one click as the database holds them. */
    ArrayList<Action> stored(int click) {
        // A new manager over the same database and address, so only what was actually persisted is
        // seen; loadFromDatabase must succeed.
        ActionManager stored = new ActionManager(app.qmoteManager.database, address);
        assertTrue(stored.loadFromDatabase());
        return stored.getActionsForId(click);
    }

    /** The next screen the activity started, permission requests aside; null if none. */
    static Intent started(Activity a) {
        // Each getNextStartedActivity call removes the intent from the queue, so
        // permission-request intents are dropped and a later call sees the next screen, not the
        // same one again.
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    // Like started, but fails the test when the activity started nothing.
    static Intent next(Activity a) {
        Intent i = started(a);
        assertNotNull(i);
        return i;
    }

    /** Runs what is due on the main looper, layout passes included. */
    static void idle() {
        // Advancing the paused main looper by 100 ms runs both posted and delayed tasks due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static void click(Activity a, int id) {
        // performClick runs the view's click listener directly, with no touch events or focus
        // change.
        a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // performIdentifierAction fires the toolbar item's handler as a tap would; idle then runs
    // whatever the handler posted.
    static void menu(Activity a, int toolbar, int item) {
        ((Toolbar) a.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    static Dialog dialog() {
        // Always the newest dialog, so callers keep their own reference when they must watch a
        // dialog after another may have opened.
        return ShadowDialog.getLatestDialog();
    }

    static String message() {
        // Assumes the newest dialog uses the app's layout with an R.id.tvContent view; another
        // dialog yields a null view here.
        return ((TextView) dialog().findViewById(R.id.tvContent)).getText().toString();
    }

    static ListView dialogList(int id) {
        // Idles first so the dialog is shown and laid out before its list is looked up.
        idle();
        return dialog().findViewById(id);
    }

    /** Taps the row of a list whose item satisfies the condition. */
    static void tapRow(ListView rows, Predicate<Object> which) {
        // Idles first so the adapter's rows exist as child views before they are counted and read.
        idle();
        for (int i = 0; i < rows.getCount(); i++) {
            if (which.test(rows.getItemAtPosition(i))) {
                // Child views are indexed from the first visible row: with rows 2 onward shown,
                // position 5 is child 3; the tapped row must be on screen.
                rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, i);
                idle();
                return;
            }
        }
        // Reached only when no row matched, so a missing row fails loudly instead of tapping
        // nothing.
        fail("no such row");
    }

    // The flag chooses between visible text and content description; found.get(0) throws when
    // nothing matches.
    static View withText(Activity a, String text, int flag) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, flag);
        return found.get(0);
    }

    /** From the screen that started SelectClickActivity: taps the click (under "More clicks" from 5 on). */
    SelectFunctionActivity selectClick(Activity from, String click) {
        // The click screen is built from the intent the previous screen started, as Android would
        // deliver it.
        SelectClickActivity clicks = Robolectric.buildActivity(SelectClickActivity.class, next(from)).setup().get();
        // The comparison is on strings: "7".compareTo("5") is 2, so the "More clicks" panel opens
        // first, while "2" compares below "5" and is tapped directly.
        if (click.compareTo("5") >= 0) withText(clicks, "More clicks", View.FIND_VIEWS_WITH_TEXT).performClick();
        withText(clicks, click, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION).performClick();
        // The function screen comes from the intent the tapped click started.
        return Robolectric.buildActivity(SelectFunctionActivity.class, next(clicks)).setup().get();
    }

    // ROW turns a function id into its list position: function 13 is row 24 and function 22 is row
    // 6. Function 14 starts its page only after a background step, hence the wait.
    ActionSetActivity selectFunction(SelectFunctionActivity select, int function) {
        ((ListView) select.findViewById(R.id.list_function)).performItemClick(null, ROW[function], ROW[function]);
        if (function == 14) waitFor(() -> shadowOf(select).peekNextStartedActivity() != null);
        // Storing the controller in setup lets link hand the web page's result back to this same
        // page.
        setup = Robolectric.buildActivity(ActionSetActivity.class, next(select)).setup();
        // Idles so layouts and posted set-up work finish before the page is used.
        idle();
        return setup.get();
    }

    /** Saves the set-up page and hands the result back to the action list. */
    void save(ActionSetActivity set) {
        // Saving may finish off the main thread, so the test waits until the page starts its
        // result intent before taking it.
        menu(set, R.id.tbActionSet, R.id.act_saveAction);
        waitFor(() -> shadowOf(set).peekNextStartedActivity() != null);
        // newIntent delivers the result to the existing list activity, as the app's own return to
        // the list would.
        list.newIntent(next(set));
        idle();
    }

    /** The action list's page in view. */
    View page() {
        // The shown page is the child whose left edge equals the pager's scroll position: with
        // 480-pixel pages and scrollX 480, that is the second child. It is null when no child
        // lines up.
        ViewPager pager = list.get().findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        return null;
    }

    String pageText(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    static void addParam(ActionSetActivity set, String key, String value) {
        // The add button opens a dialog, and the newest dialog's key and value fields are filled
        // before its positive button confirms.
        click(set, R.id.btn_add_param);
        ((EditText) dialog().findViewById(R.id.set_key)).setText(key);
        ((EditText) dialog().findViewById(R.id.set_value)).setText(value);
        dialog().findViewById(R.id.btnPositive).performClick();
    }

    @Test
    public void actionListAddsTogglesEditsAndDeletes() {
        // The list starts empty, so the first save creates action 0.
        ActionActivity screen = openList();
        // with no actions yet, the list sends the user to choose a click
        ActionSetActivity set = selectFunction(selectClick(screen, "2"), 13);
        type(set, R.id.http_url, "http://example.com/hook");
        // Choosing POST is what the stored method code 2 below reflects.
        click(set, R.id.http_post);
        for (int i = 1; i <= 6; i++) addParam(set, "k" + i, "v" + i);
        save(set);
        Action action = actions().getAction(0);
        // The order holds the chosen click, 2.
        assertEquals(2, action.getOrder());
        RequestInfo info = (RequestInfo) action.getExtra();
        assertEquals(2, info.getMethodCode());
        // all parameters, those scrolled out of the list's view too
        assertEquals("k1=v1,k2=v2,k3=v3,k4=v4,k5=v5,k6=v6,", info.getParams());
        // One tab now; it becomes two with the second action and one again after the delete.
        TabHost tabs = screen.findViewById(android.R.id.tabhost);
        assertEquals(1, tabs.getTabWidget().getTabCount());
        assertEquals("POST - http://example.com/hook", pageText(R.id.txtContactInformation));

        // Each press flips the enabled flag; two presses bring it back to enabled, read from the
        // live manager.
        View enable = page().findViewById(R.id.btnEnableAction);
        enable.performClick();
        assertFalse(actions().getAction(0).isEnabled());
        enable.performClick();
        assertTrue(actions().getAction(0).isEnabled());

        // edit: the page opens filled in, and the rebuilt page shows the change
        menu(screen, R.id.tbAction, R.id.btn_editAction);
        // Built directly from the list's started intent, not through selectFunction, so setup
        // still refers to the first page.
        set = Robolectric.buildActivity(ActionSetActivity.class, next(screen)).setup().get();
        idle();
        assertEquals("http://example.com/hook", text(set, R.id.http_url));
        type(set, R.id.http_url, "http://example.com/other");
        save(set);
        assertEquals("POST - http://example.com/other", pageText(R.id.txtContactInformation));

        // a second action, on click 1, is shown; then it is deleted
        menu(screen, R.id.tbAction, R.id.btn_addAction);
        // Function 22, whose saved page shows the fake-call label.
        set = selectFunction(selectClick(screen, "1"), 22);
        type(set, R.id.editInputContact, "Mum");
        save(set);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertEquals(app.getString(R.string.function_fake_call), pageText(R.id.textFunction));
        // Delete asks first; only the dialog's positive button removes the action.
        page().findViewById(R.id.btnDeleteAction).performClick();
        dialog().findViewById(R.id.btnPositive).performClick();
        idle();
        assertEquals(1, actions().size());
        assertEquals(1, tabs.getTabWidget().getTabCount());
        // After the delete the remaining tab is selected and its page shows the first action
        // again.
        assertTrue(tabs.getTabWidget().getChildTabViewAt(0).isSelected());
        assertEquals("POST - http://example.com/other", pageText(R.id.txtContactInformation));
    }

    @Test
    public void functionChoiceAsksEachPermissionInTurn() {
        QmoteDevice q = new QmoteDevice(ADDRESS, "Button 0001", "OK", 1, "", 50, "", "", 4, "");
        assertTrue(app.qmoteManager.addQmote(q));
        // Function 9 on click 1 is what the comment below calls the flashlight.
        q.getManager().add(new Action(ADDRESS, 1, 9, true, 0, 0));
        ActionActivity screen = openList(q);
        menu(screen, R.id.tbAction, R.id.btn_addAction);
        SelectFunctionActivity select = selectClick(screen, "1");
        ListView functions = select.findViewById(R.id.list_function);
        idle();
        // the flashlight is on this click already: its row and its pair's (camera) swallow taps
        assertTrue(functions.getChildAt(ROW[9]).isClickable());
        assertTrue(functions.getChildAt(ROW[1]).isClickable());
        // Function 0's row stays unclickable, so the list still handles its taps; a clickable row
        // view takes the touch itself and the list's item click never fires.
        assertFalse(functions.getChildAt(ROW[0]).isClickable());

        // sending the location needs the location, then SMS
        functions.performItemClick(null, ROW[6], ROW[6]);
        // The order is fixed: coarse location is asked first, SMS only after it is granted, each
        // request naming one permission and no screen starting in between.
        for (String permission : new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS}) {
            ShadowActivity.PermissionsRequest asked = shadowOf(select).getLastRequestedPermission();
            assertArrayEquals(new String[]{permission}, asked.requestedPermissions);
            assertNull(started(select));
            shadowOf(app).grantPermissions(permission);
            // Granting on the shadow app and then delivering the result mimics the user allowing
            // the system prompt.
            select.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // After both grants the page is started with function 6 as key_function.
        assertEquals(6, next(select).getIntExtra("key_function", -1));

        // a refused permission opens nothing
        functions.performItemClick(null, ROW[11], ROW[11]);
        ShadowActivity.PermissionsRequest asked = shadowOf(select).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // Denied: no page starts and no further request follows.
        select.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(started(select));

        // find phone only explains itself
        functions.performItemClick(null, ROW[24], ROW[24]);
        // This function opens an explanation dialog instead of a set-up page.
        assertEquals(app.getString(R.string.info_find_phone), message());
        assertNull(started(select));

        // a device in mode 3 has one click, so its choice is skipped
        QmoteDevice single = new QmoteDevice("C0:FF:EE:00:00:03", "Tag 0003", "OK", 3, "", 50, "", "", 4, "");
        assertTrue(app.qmoteManager.addQmote(single));
        SelectClickActivity clicks = Robolectric.buildActivity(SelectClickActivity.class,
                new Intent(app, SelectClickActivity.class).putExtra("key_address", single.getAddress())).setup().get();
        // The click screen starts the function screen at once with key_click "1", never showing a
        // choice.
        assertEquals("1", next(clicks).getStringExtra("key_click"));

        // before the app has its device manager, the click choice only leaves
        QmoteManager manager = app.qmoteManager;
        // The shared manager is removed to reach the early exit, and the finally block restores it
        // so later steps and tests still find their devices.
        app.qmoteManager = null;
        try {
            assertTrue(Robolectric.buildActivity(SelectClickActivity.class, new Intent(app, SelectClickActivity.class)).setup().get().isFinishing());
        } finally {
            app.qmoteManager = manager;
        }
    }

    @Test
    public void eachPlainFunctionOpensAndSaves() {
        // Granting every permission up front keeps request intents from interrupting the loop.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE);
        ActionActivity screen = openList();
        // Every function here is saved on click 3, so stored(3) must hold exactly these 15
        // actions.
        int[] functions = {0, 1, 2, 3, 6, 7, 9, 10, 11, 12, 15, 19, 20, 21, 22};
        for (int function : functions) {
            // The first pass starts from the empty list, which opens the click choice by itself;
            // later passes need the add menu.
            if (function != 0) menu(screen, R.id.tbAction, R.id.btn_addAction);
            ActionSetActivity set = selectFunction(selectClick(screen, "3"), function);
            switch (function) {
                case 1: click(set, R.id.checkbox_singleshot); break;
                case 6: type(set, R.id.editInputContact, "0912345678"); type(set, R.id.editMessage, "here"); break;
                case 7: type(set, R.id.editInputContact, "a@example.com,b@example.com"); type(set, R.id.editMessage, "hi"); break;
                case 11: type(set, R.id.editInputName, "Bob"); type(set, R.id.editInputContact, "0912 345 678"); break;
                case 12: case 19: // volume up, GoPro stop
                    ((ListView) set.findViewById(R.id.listSubitem)).performItemClick(null, function == 12 ? 3 : 2, 0);
                    break;
                case 20: type(set, R.id.editIntent, "com.example.GO"); type(set, R.id.editKey, "k"); type(set, R.id.editValue, "v"); break;
                case 22: type(set, R.id.editInputContact, "Mum"); break;
            }
            save(set);
            // Function 12's label is looked up under 123, its saved level, not under its id.
            assertEquals(app.getString(Action.ACTION_LABELS.get(function == 12 ? 123 : function)), pageText(R.id.textFunction));
        }
        ArrayList<Action> stored = stored(3);
        assertEquals(functions.length, stored.size());
        for (Action a : stored) {
            Object extra = a.getExtra();
            switch (a.getFunction()) {
                // Ticking single shot saves level 2.
                case 1: assertEquals(2, a.getLevel()); break;
                case 6: assertEquals("0912345678", ((ApiError) extra).getContact()); assertEquals(0, a.getLevel()); break;
                // An e-mail message saves level 1, against 0 for the SMS of function 6.
                case 7: assertEquals("hi", ((ApiError) extra).getMessage()); assertEquals(1, a.getLevel()); break;
                // The spaces typed in the number are gone in the saved contact.
                case 11: assertEquals("0912345678", ((ApiError) extra).getContact()); assertEquals("Bob", ((ApiError) extra).getName()); break;
                case 12: assertEquals(123, a.getLevel()); break;
                case 19: assertEquals(192, a.getLevel()); break;
                // The key and value are saved joined by a comma.
                case 20: assertEquals("k,v", ((ValuePair) extra).getSecond()); break;
                case 22: assertEquals("Mum", extra); break;
                default: assertEquals(0, a.getLevel());
            }
        }
    }

    @Test
    public void incompleteSetupShowsTheWarningAndSavesNothing() {
        // Only SMS is granted; no other prompt is needed for these two functions.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        ActionActivity screen = openList();
        // an HTTP request without its address
        ActionSetActivity set = selectFunction(selectClick(screen, "2"), 13);
        addParam(set, "a", "1");
        // Saving without the URL shows the blank-field warning and starts nothing.
        menu(set, R.id.tbActionSet, R.id.act_saveAction);
        assertEquals(app.getString(R.string.caution_c_blank_field), message());
        assertNull(started(set));
        // recipients must all be of one kind; without an account, a message asks to log in
        menu(screen, R.id.tbAction, R.id.btn_addAction);
        set = selectFunction(selectClick(screen, "2"), 7);
        type(set, R.id.editMessage, "hi");
        // An e-mail address and a phone number mixed in one field.
        type(set, R.id.editInputContact, "a@example.com,0912345678");
        menu(set, R.id.tbActionSet, R.id.act_saveAction);
        assertEquals(app.getString(R.string.caution_c_login_your_account), message());
        assertNull(started(set));
        // Neither attempt left anything on click 2 in the database.
        assertEquals(0, stored(2).size());
    }

    @Test
    public void appAndMediaButtonReceiverArePickedFromInstalledOnes() {
        // A package with a fixed label, installed so the app list has a row for it.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.nonLocalizedLabel = "Chrome";
        shadowOf(app.getPackageManager()).installPackage(browser);
        ComponentName buttons = new ComponentName("com.example.player", "com.example.player.Buttons");
        // Registered with a media-button filter so a receiver query for that action finds it.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(buttons);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(buttons, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        ActionActivity screen = openList();

        ActionSetActivity set = selectFunction(selectClick(screen, "4"), 4);
        click(set, R.id.btnBottom);
        ListView apps = dialogList(R.id.listInDialog);
        // The app list's rows are PackageInfo items; the match is by package name.
        tapRow(apps, item -> ((PackageInfo) item).packageName.equals("com.example.browser"));
        // a browser asks for the address it opens
        ViewGroup content = dialog().findViewById(R.id.llContent);
        ((EditText) content.getChildAt(content.getChildCount() - 1)).setText("Example.com/news");
        dialog().findViewById(R.id.btnPositive).performClick();
        save(set);

        menu(screen, R.id.tbAction, R.id.btn_addAction);
        set = selectFunction(selectClick(screen, "4"), 5);
        click(set, R.id.btnBottom);
        // The receiver list's rows are ResolveInfo items, matched by receiver class name.
        tapRow(dialogList(R.id.listInDialog), item -> ((ResolveInfo) item).activityInfo.name.equals(buttons.getClassName()));
        // the app list, made before the receiver list, still draws its rows as apps
        apps.getAdapter().getView(0, apps.getChildAt(0), apps);
        save(set);

        // This local app shadows the inherited app field for the rest of the test.
        StringPair app = (StringPair) stored(4).get(0).getExtra();
        assertEquals("com.example.browser", app.getFirst());
        assertEquals("http://example.com/news", app.getSecond());
        assertEquals(buttons.getClassName(), ((Receiver) stored(4).get(1).getExtra()).getReceiverName());
    }

    void pickContact(ActionSetActivity set, String picked) {
        // The contact button starts a pick; its result carries the pick's own URI with the chosen
        // id appended.
        click(set, R.id.btnAddContact);
        Intent pick = next(set);
        shadowOf(set).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), picked)));
    }

    @Test
    public void contactsArePickedForCallAndMessage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
        // Registering under com.android.contacts sends the page's contact queries to the Contacts
        // provider.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        ActionActivity screen = openList();
        // a call picks a phone number
        ActionSetActivity set = selectFunction(selectClick(screen, "7"), 11);
        // The provider ignores the id, so "3" still resolves to Ann.
        pickContact(set, "3");
        assertEquals("Ann", text(set, R.id.editInputName));
        assertEquals("0912345678", text(set, R.id.editInputContact));
        save(set);
        // a message picks a contact with both: the user chooses the e-mail address
        menu(screen, R.id.tbAction, R.id.btn_addAction);
        set = selectFunction(selectClick(screen, "7"), 7);
        // Ann has a number and an address, so a dialog asks which to use.
        pickContact(set, "7");
        tapRow(dialogList(R.id.lvContent), row -> row.equals("ann@example.com"));
        type(set, R.id.editMessage, "On my way");
        save(set);

        assertEquals("0912345678", ((ApiError) stored(7).get(0).getExtra()).getContact());
        ApiError mail = (ApiError) stored(7).get(1).getExtra();
        assertEquals("ann@example.com", mail.getContact());
        assertEquals("Ann", mail.getName());
        // Level 1 marks the e-mail message, as in eachPlainFunctionOpensAndSaves.
        assertEquals(1, stored(7).get(1).getLevel());
    }

    @Test
    @Config(shadows = Gazetteer.class)
    public void navigationAndRidePlacesArePickedOnTheMap() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActionActivity screen = openList();
        ActionSetActivity set = selectFunction(selectClick(screen, "5"), 8);
        // a tap on the map places the marker and names the street there
        MapView map = set.findViewById(R.id.navigation_map);
        // A down and an up at the same point, three quarters across and a quarter down, make a
        // tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, map.getWidth() * 0.75f, map.getHeight() * 0.25f, 0));
        }
        // The street name arrives after a background lookup, hence the wait.
        waitFor(() -> text(set, R.id.editDestination).length() > 0);
        assertEquals("1 Harbour Road", text(set, R.id.editDestination));
        assertEquals(View.VISIBLE, set.findViewById(R.id.btnNavigationCancel).getVisibility());
        // Two presses of the method button; the saved level 2 and navigation app 0 below follow
        // from this state.
        click(set, R.id.btnNavigationMethod);
        click(set, R.id.btnNavigationMethod);
        save(set);

        // a ride: the place is searched by its name
        menu(screen, R.id.tbAction, R.id.btn_addAction);
        ActionSetActivity ride = selectFunction(selectClick(screen, "5"), 17);
        type(ride, R.id.editDestination, "Central Station");
        // Cleared so the wait cannot be satisfied by the thread of the earlier map lookup.
        Gazetteer.worker = null;
        ((EditText) ride.findViewById(R.id.editDestination)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The lookup thread has ended; idle then runs the result posted to the main thread.
        waitFor(() -> Gazetteer.worker != null && !Gazetteer.worker.isAlive());
        idle();
        save(ride);

        ArrayList<Action> saved = stored(5);
        GeoFence walk = (GeoFence) saved.get(0).getExtra();
        assertEquals(2, saved.get(0).getLevel());
        assertEquals("1 Harbour Road", walk.getName());
        assertEquals(0.0, walk.getNavigationApp(), 0);
        // Only the sign is checked, since the tap's coordinates depend on where the map's view
        // places that point.
        assertTrue(walk.getLatitude() > 0 && walk.getLongitude() > 0);
        GeoFence station = (GeoFence) saved.get(1).getExtra();
        assertEquals(17, saved.get(1).getFunction());
        assertEquals(25.048, station.getLatitude(), 1e-9);
        assertEquals(121.517, station.getLongitude(), 1e-9);
    }

    /** Links the light or thermostat account: the user allows on the bridge's page, whose redirect leads back. */
    void link(ActionSetActivity set) throws Exception {
        // The bottom button shows only when the page is ready to link.
        waitFor(() -> set.findViewById(R.id.layoutBottomButton).getVisibility() == View.VISIBLE);
        click(set, R.id.btnBottom);
        waitFor(() -> shadowOf(set).peekNextStartedActivity() != null);
        Intent page = next(set);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        // Replacing "/oauth?" with "/oauth/allow?" takes the allowing step directly; redirects are
        // not followed so the Location header can be read.
        HttpURLConnection allow = (HttpURLConnection) new URL(page.getStringExtra("url").replace("/oauth?", "/oauth/allow?")).openConnection();
        allow.setInstanceFollowRedirects(false);
        WebView view = web.findViewById(R.id.webView);
        // The web page's client must take over the redirect, which makes the web activity start
        // the intent leading back.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, allow.getHeaderField("Location")));
        // Relies on setup still holding the page from selectFunction.
        setup.newIntent(next(web));
        // The list button appears once the linked account's devices are loaded.
        waitFor(() -> set.findViewById(R.id.btn_light_list) != null || set.findViewById(R.id.btn_list) != null);
        idle();
    }

    @Test
    public void lightsAndThermostatAreLinkedThenPicked() throws Exception {
        logIn();
        ActionActivity screen = openList();
        // Functions 16 and 23 are linked and set up the same way, both on click 6.
        for (int function : new int[]{16, 23}) {
            if (function == 23) menu(screen, R.id.tbAction, R.id.btn_addAction);
            ActionSetActivity set = selectFunction(selectClick(screen, "6"), function);
            link(set);
            click(set, R.id.btn_light_list);
            // The saved spec and id below show the chosen group: "group: Living room", lg_living.
            tapRow(dialogList(R.id.lvContent), name -> ((String) name).startsWith("group: "));
            click(set, R.id.color_pick);
            click(set, R.id.btn_color_picker);
            // the colour dialog: a swatch, then OK
            AlertDialog picker = (AlertDialog) dialog();
            ViewGroup swatches = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
            ((ViewGroup) swatches.getChildAt(1)).getChildAt(3).performClick();
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            click(set, R.id.lifx_toggle);
            save(set);
        }
        menu(screen, R.id.tbAction, R.id.btn_addAction);
        // Function 25, with its own link and a device list behind btn_list.
        ActionSetActivity set = selectFunction(selectClick(screen, "6"), 25);
        link(set);
        click(set, R.id.btn_list);
        tapRow(dialogList(R.id.lvContent), entry -> ((DeviceEntry) entry).name.equals("Hallway"));
        ((Spinner) set.findViewById(R.id.spinner)).setSelection(0); // heat
        idle();
        click(set, R.id.check_temp);
        ((SeekBar) set.findViewById(R.id.seekbar)).setProgress(25);
        save(set);

        ArrayList<Action> saved = stored(6);
        TypedEvent lifx = (TypedEvent) saved.get(0).getExtra();
        assertEquals("group: Living room", lifx.getSpec());
        assertEquals("lg_living", lifx.getId());
        assertEquals(3, lifx.getCode());
        assertNotNull(lifx.getBulbColor());
        // The second light action saved another group's id.
        assertEquals("hg_downstairs", ((TypedEvent) saved.get(1).getExtra()).getId());
        ThermostatMode nest = (ThermostatMode) saved.get(2).getExtra();
        assertEquals("heat", nest.getMode());
        assertEquals("nt_hallway", nest.getId());
        assertEquals("21.5", nest.getTemperature());
    }

    @Test
    public void wemoSwitchFoundOnTheNetworkIsPickedAndSaved() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network lets the page scan the local network.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        logIn();
        ActionActivity screen = openList();
        ActionSetActivity set = selectFunction(selectClick(screen, "8"), 18);
        // the cloud's list and the network scan
        Dialog loading = dialog();
        waitFor(() -> !loading.isShowing());
        click(set, R.id.btnBottom);
        // Rows are MAC strings; this one is the switch found.
        tapRow(dialogList(R.id.lvContent), mac -> mac.equals("94103E5A0001"));
        // the switch hands out a key for this phone
        Dialog fetching = dialog();
        // The key fetch runs behind its own dialog, so this one is watched separately.
        waitFor(() -> !fetching.isShowing());
        idle();
        ListView chosen = set.findViewById(R.id.listUnderBtn);
        assertEquals(1, chosen.getCount());
        // The off button is what saves status "0".
        chosen.getChildAt(0).findViewById(R.id.wemo_off).performClick();
        save(set);

        JSONObject wemo = new JSONObject(((WemoInfo) stored(8).get(0).getExtra()).getJson()).getJSONArray("wemos").getJSONObject(0);
        assertEquals("94103E5A0001", wemo.getString("mac_address"));
        assertEquals("0", wemo.getString("status"));
        // The saved key begins "SDU ".
        assertTrue(wemo.getString("authorization_data").startsWith("SDU "));
    }

    @Test
    public void remoteDeviceIsPickedFromTheAccountsDevices() {
        logIn();
        // the account's virtual device, stored and registered as MainActivity.addQmote does
        String[] trial = new String[2];
        // The callback fills bd into trial[0] and expiry into trial[1]; bd serves as the device's
        // address and id.
        app.cloudService.getVQmote((code, bd, expiry) -> { trial[1] = expiry; trial[0] = bd; });
        waitFor(() -> trial[0] != null);
        QmoteDevice virtual = new QmoteDevice(trial[0], "Virtual", "", 1, "", 50, "", "", 4, "");
        virtual.setCloudId(trial[1]);
        virtual.setColor("virtual_qmote");
        virtual.setMode(2);
        assertTrue(app.qmoteManager.addQmote(virtual));
        virtual.virtualIdentify(app);
        // Registration is done once the stored device has a non-empty token.
        waitFor(() -> !app.qmoteManager.findQmote(trial[0]).getToken().isEmpty());

        ActionActivity screen = openList(virtual);
        // the function loads the account's devices from the cloud first
        ActionSetActivity set = selectFunction(selectClick(screen, "9"), 14);
        click(set, R.id.btnBottom);
        ListView devices = dialogList(R.id.lvContent);
        // The account lists exactly one device, the virtual one.
        assertEquals(1, devices.getCount());
        tapRow(devices, row -> true);
        // Called with the check box itself, as its click handler would be; the saved click pattern
        // 5 follows.
        set.checkBoxOnClick(set.findViewById(R.id.checkClickLP));
        // The typed name is saved in the firmware field.
        type(set, R.id.editActionName, "Lamp");
        save(set);
        DeviceInfo target = (DeviceInfo) stored(9).get(0).getExtra();
        assertEquals(trial[0], target.id);
        assertEquals(5, target.clickPattern);
        assertEquals("Lamp", target.firmware);

        // editing reloads the list and opens on the saved choice
        menu(screen, R.id.tbAction, R.id.btn_editAction);
        // The list reloads the devices before starting the page, so the test waits.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        set = Robolectric.buildActivity(ActionSetActivity.class, next(screen)).setup().get();
        assertTrue(((CheckBox) set.findViewById(R.id.checkClickLP)).isChecked());
        // The bottom button shows the saved device's name.
        assertEquals("Virtual", text(set, R.id.btnBottom));
    }
}
