/*
 * Robolectric tests that a click action stored for a device reaches the phone's audio state from
 * the nine-button home-screen widget and from a launcher shortcut. storeDevice saves a device with
 * one Action, startApp logs in, opens MainActivity and starts the QService intent it asked for,
 * and close tears both down. Screens are driven through buttons found by text, then waitFor polls
 * AudioManager until the action's effect shows.
 */
package com.norterix.qmote;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.qmote.activity.MainActivity;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.widget.AllClickWidget;
import com.norterix.qmote.widget.AllClickWidgetConfigureActivity;
import com.norterix.qmote.widget.ShortcutActivity;
import com.norterix.qmote.widget.ShortcutConfigActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** I1-I2: the nine-click widget and the launcher shortcut run a stored click's action through QService. */
public class WidgetTest extends AppTest {
    /**
     * Used for both the device and its Action, so the stored action carries its device's address.
     */
    static final String ADDRESS = "C0:FF:EE:00:00:01";
    private ActivityController<MainActivity> main;
    /**
     * Stays null unless startApp ran; close relies on that to skip teardown for the test that
     * never starts the app.
     */
    private ServiceController<QService> service;

    /** A device stored as MainActivity.addQmote stores one, with a volume action (function 12) on one click. */
    private void storeDevice(int click, int level) {
        QmoteDevice device = new QmoteDevice(ADDRESS, "Desk", "", 1, "", 50, "", "", 4, "");
        assertTrue(app.qmoteManager.addQmote(device));
        // level is passed straight through: 120 in the widget test, 11 in the shortcut test.
        device.getManager().add(new Action(ADDRESS, click, 12, true, level, null));
    }

    /** The app as its user starts it: the main screen, then the button service it asks for. */
    private MainActivity startApp() {
        logIn();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity must already have asked to start QService; that same intent builds the
        // service, so it gets the same extras.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(QService.class.getName(), start.getComponent().getClassName());
        service = Robolectric.buildService(QService.class, start).create().startCommand(0, 1);
        return main.get();
    }

    @After
    public void close() {
        // Only startApp sets service, and it sets main just before, so checking service covers
        // both.
        if (service != null) {
            main.pause().stop().destroy();
            service.destroy();
        }
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
    }

    /**
     * Depth-first search for the first Button whose text equals text exactly; returns null when
     * none matches, so a missing button fails the caller at performClick with a
     * NullPointerException.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = button(((ViewGroup) view).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void widgetTapRunsTheClickAction() {
        storeDevice(3, 120);
        startApp();
        // Ringer mode starts normal so that the later switch to vibrate can only come from the
        // widget click.
        audio().setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // The launcher binds a new widget id, then opens the provider's configure screen with it.
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // The id must be the same in the binding and in the configure intent's extra, so the
        // screen configures this widget.
        int id = 7;
        shadowOf(widgets).bindAppWidgetId(id, new ComponentName(app, AllClickWidget.class));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, AllClickWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        AllClickWidgetConfigureActivity screen =
                Robolectric.buildActivity(AllClickWidgetConfigureActivity.class, configure).setup().get();
        button(screen.getWindow().getDecorView(), app.getString(R.string.dialog_ok)).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // getViewFor gives the view built from what the provider last set for this id, so these
        // checks see the widget as drawn.
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("Desk", ((TextView) widget.findViewById(R.id.tvQmoteName)).getText().toString());
        // Each of the nine buttons sends its own click: PPP is click 3.
        widget.findViewById(R.id.btnClickSelectPPP).performClick();
        // Polled rather than read once, as the action's effect may land after performClick
        // returns.
        waitFor(() -> audio().getRingerMode() == AudioManager.RINGER_MODE_VIBRATE);

        // the row of a device without a cloud id, drawn again for one with, shows its check box
        assertTrue(app.qmoteManager.addQmote(new QmoteDevice("C0:FF:EE:00:00:02", "Hall", "OK", 1, "", 50, "", "", 4, "")));
        ListView devices = screen.findViewById(R.id.lv_qmote_check);
        // Row 0's view goes in as convertView for position 1, so the adapter must reset the check
        // box on a reused row; the positions assume Desk stays first and Hall second.
        View row = devices.getAdapter().getView(1, devices.getAdapter().getView(0, null, devices), devices);
        assertEquals(View.VISIBLE, row.findViewById(R.id.check_qmote).getVisibility());
    }

    @Test
    public void configureWithoutDeviceCancelsThePlacement() {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, AllClickWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8);
        AllClickWidgetConfigureActivity screen =
                Robolectric.buildActivity(AllClickWidgetConfigureActivity.class, configure).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void shortcutOpensTheClickAction() {
        storeDevice(4, 11);
        MainActivity main = startApp();

        main.findViewById(R.id.btn_shortcut).performClick();
        // If no started intent has a component, getNextStartedActivity ends up returning null and
        // the loop fails with a NullPointerException.
        Intent open = shadowOf(main).getNextStartedActivity();
        while (open.getComponent() == null) { // the start's permission request comes first
            open = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(ShortcutConfigActivity.class.getName(), open.getComponent().getClassName());
        ShortcutConfigActivity screen = Robolectric.buildActivity(ShortcutConfigActivity.class, open).setup().get();
        screen.findViewById(R.id.checkClickPPPP).performClick();
        ((EditText) screen.findViewById(R.id.edit_widget_name)).setText("Speaker");
        button(screen.getWindow().getDecorView(), app.getString(R.string.dialog_ok)).performClick();
        assertTrue(screen.isFinishing());

        // The launcher makes the shortcut from the broadcast, and opening it starts its intent.
        Intent install = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
        assertEquals("Speaker", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // Speakerphone must start off so that turning on can only come from the shortcut's action.
        assertFalse(audio().isSpeakerphoneOn());
        Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup();
        waitFor(() -> audio().isSpeakerphoneOn());
    }
}
