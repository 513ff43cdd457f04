package com.norterix.qmote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.norterix.qmote.activity.ActionActivity;
import com.norterix.qmote.activity.ActionSetActivity;
import com.norterix.qmote.activity.SelectClickActivity;
import com.norterix.qmote.activity.SelectFunctionActivity;
import com.norterix.qmote.manager.ActionManager;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.model.RequestInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** E1-E3: a device's action list, choosing a click and a function, and each function's set-up. */
@Config(shadows = {ActionSetupTest.RealTabHost.class, ActionSetupTest.RealTabSpec.class})
public class ActionSetupTest extends AppTest {
    /** Robolectric's own TabHost shadow puts the tabs beside the TabWidget; these let the real TabHost run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    static final String ADDRESS = "C0:FF:EE:00:00:01";
    /** Row of each function id (0-25) in SelectFunctionActivity's list. */
    static final int[] ROW = {0, 1, 9, 2, 15, 11, 13, 16, 14, 3, 5, 7, 10, 24, 12, 4, 19, 17, 20, 18, 25, 8, 6, 21, 23, 22};

    ActivityController<ActionActivity> list;

    /** A device stored as MainActivity.addQmote stores one, recognised by the cloud ("OK"), and its action list opened as from the main screen. */
    ActionActivity openList() {
        QmoteDevice q = new QmoteDevice(ADDRESS, "Qmote 0001", "", 1, "", 50, "", "", 4, "");
        q.setCloudId("OK");
        assertTrue(app.qmoteManager.addQmote(q));
        list = Robolectric.buildActivity(ActionActivity.class,
                new Intent(app, ActionActivity.class).putExtra("key_address", ADDRESS)).setup();
        return list.get();
    }

    ActionManager actions() {
        return app.qmoteManager.findQmote(ADDRESS).getManager();
    }

    static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    /** Runs what is due on the main looper, layout passes included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static View described(Activity a, String description) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    static void menu(Activity a, int toolbar, int item) {
        ((Toolbar) a.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** From the screen that started SelectClickActivity: picks the click, then the function. */
    SelectFunctionActivity selectClick(Activity from, String click) {
        SelectClickActivity clicks = Robolectric.buildActivity(SelectClickActivity.class, next(from)).setup().get();
        described(clicks, click).performClick();
        return Robolectric.buildActivity(SelectFunctionActivity.class, next(clicks)).setup().get();
    }

    static ActionSetActivity selectFunction(SelectFunctionActivity select, int function) {
        ListView functions = select.findViewById(R.id.list_function);
        functions.performItemClick(null, ROW[function], ROW[function]);
        ActionSetActivity set = Robolectric.buildActivity(ActionSetActivity.class, next(select)).setup().get();
        idle();
        return set;
    }

    /** Saves the set-up page and brings the result back to the action list. */
    void save(ActionSetActivity set) {
        menu(set, R.id.tbActionSet, R.id.act_saveAction);
        list.newIntent(next(set));
        idle();
    }

    View page() {
        ViewPager pager = list.get().findViewById(R.id.viewPager);
        View current = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // the shown page is the one laid out at the pager's scroll position
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) current = pager.getChildAt(i);
        }
        return current;
    }

    String pageText(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    static void addParam(ActionSetActivity set, String key, String value) {
        set.findViewById(R.id.btn_add_param).performClick();
        ((EditText) dialog().findViewById(R.id.set_key)).setText(key);
        ((EditText) dialog().findViewById(R.id.set_value)).setText(value);
        dialog().findViewById(R.id.btnPositive).performClick();
    }

    @Test
    public void actionListAddsTogglesEditsAndDeletes() {
        ActionActivity screen = openList();
        // with no actions yet, the list sends the user to choose a click
        ActionSetActivity set = selectFunction(selectClick(screen, "2"), 13);
        ((EditText) set.findViewById(R.id.http_url)).setText("http://example.com/hook");
        set.findViewById(R.id.http_post).performClick();
        for (int i = 1; i <= 6; i++) addParam(set, "k" + i, "v" + i);
        save(set);

        Action action = actions().getAction(0);
        assertEquals(2, action.getOrder());
        RequestInfo info = (RequestInfo) action.getExtra();
        assertEquals(2, info.getMethodCode());
        assertEquals("k1=v1,k2=v2,k3=v3,k4=v4,k5=v5,k6=v6,", info.getBody());
        TabHost tabs = screen.findViewById(android.R.id.tabhost);
        assertEquals(1, tabs.getTabWidget().getTabCount());
        assertEquals("POST - http://example.com/hook", pageText(R.id.txtContactInformation));

        // disable, then enable again
        View enable = page().findViewById(R.id.btnEnableAction);
        enable.performClick();
        assertFalse(actions().getAction(0).isEnabled());
        enable.performClick();
        assertTrue(actions().getAction(0).isEnabled());

        // edit: the page opens filled in, and the changed URL shows on the rebuilt page
        menu(screen, R.id.tbAction, R.id.btn_editAction);
        set = Robolectric.buildActivity(ActionSetActivity.class, next(screen)).setup().get();
        idle();
        EditText url = set.findViewById(R.id.http_url);
        assertEquals("http://example.com/hook", url.getText().toString());
        url.setText("http://example.com/other");
        save(set);
        assertEquals("POST - http://example.com/other", pageText(R.id.txtContactInformation));

        // a second action on click 1, then the first one deleted
        menu(screen, R.id.tbAction, R.id.btn_addAction);
        set = selectFunction(selectClick(screen, "1"), 22);
        ((EditText) set.findViewById(R.id.editInputContact)).setText("Mum");
        save(set);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertEquals(app.getString(R.string.function_fake_call), pageText(R.id.textFunction));
        page().findViewById(R.id.btnDeleteAction).performClick();
        dialog().findViewById(R.id.btnPositive).performClick();
        idle();
        assertEquals(1, actions().size());
        assertEquals(1, tabs.getTabWidget().getTabCount());
        assertTrue(tabs.getTabWidget().getChildTabViewAt(0).isSelected());
        // the remaining action's page is rebuilt, not the deleted one's
        assertEquals("POST - http://example.com/other", pageText(R.id.txtContactInformation));
    }
}
