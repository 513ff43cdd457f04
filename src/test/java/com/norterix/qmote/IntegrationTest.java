package com.norterix.qmote;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norterix.qmote.activity.ActionSetActivity;
import com.norterix.qmote.activity.IntegrationActivity;
import com.norterix.qmote.activity.MainActivity;
import com.norterix.qmote.activity.PlatformActivity;
import com.norterix.qmote.activity.SelectFunctionActivity;
import com.norterix.qmote.activity.WebActivity;
import com.norterix.qmote.adapter.IftttLogAdapter;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.cloud2.CloudApiClient;
import com.norterix.qmote.cloud2.DeviceRegistry;
import com.norterix.qmote.manager.QmoteManager;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.DeviceInfo;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.model.ThermostatMode;
import com.norterix.qmote.model.TypedEvent;
import com.norterix.qmote.model.WemoInfo;
import com.norterix.qmote.stub.BleButton;
import com.norterix.qmote.stub.CloudServer;
import com.norterix.qmote.stub.Hosts;
import com.norterix.qmote.util.DataBinder;
import com.norterix.qmote.util.Logger;
import com.norterix.qmote.wemo.DeviceDiscovery;
import com.norterix.qmote.wemo.WemoDevice;
import com.norterix.qmote.wemo.WemoKeyFetcher;
import com.norterix.qmote.wemo.WemoRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** G1-G4: the integrations list and platform screens, the bridge's OAuth link, WeMo and the thermostat. */
public class IntegrationTest extends AppTest {
    /**
     * The stored device's address; each test attaches its actions to this device.
     */
    static final String ADDRESS = "C0:FF:EE:00:00:02";

    /**
     * G1: a user who linked IFTTT on its site and clicked a button sees the connection and the
     * click in the log, opens the applets page, and disconnects. The phone is in Turkish: the
     * integration's cloud name must not follow the locale ("IFTTT" lower-cased there is "ıfttt").
     */
    @Test
    @Config(qualifiers = "tr")
    public void iftttShowsLogOpensAppletsAndDisconnects() throws IOException {
        // logIn returns the account's email, which the cloud then links IFTTT to.
        String email = logIn();
        Hosts.cloud.linkIntegration(email, "ifttt");
        // A click from another address, sent through the cloud, becomes the single log row.
        click("C0:FF:EE:00:00:07", "hello");
        PlatformActivity p = platform(R.id.btn_ifttt);
        ListView log = p.findViewById(R.id.list_log);
        // The adapter is set only once the cloud has answered, so it is awaited.
        waitFor(() -> log.getAdapter() != null);
        assertEquals(View.VISIBLE, p.findViewById(R.id.btn_disconnect).getVisibility());
        assertEquals(1, log.getAdapter().getCount());
        // Row views are built straight from the adapter so their text can be read.
        View row = log.getAdapter().getView(0, null, log);
        assertEquals("hello", ((TextView) row.findViewById(R.id.txtUartMsg)).getText().toString());
        // the row drawn again for entries sent without name, message or time keeps none of the old
        // ones, and a summer time is shown with its daylight saving
        IftttLogAdapter other = new IftttLogAdapter(p, new ArrayList<>(Arrays.asList(
                new DeviceInfo("C0:FF:EE:00:00:08", "null", 2, "2026-07-01T10:00:00Z", "null", "blue_slate"),
                new DeviceInfo("C0:FF:EE:00:00:08", "Hall", 2, "null", "", "blue_slate"))));
        // The default zone is switched to Berlin and restored in finally so other tests keep
        // theirs; the 10:00 UTC summer entry then shows as 12:00, two hours ahead.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // The hello row is passed back as convertView, so its old name and message must be
            // cleared, not left over.
            other.getView(0, row, log);
        } finally {
            TimeZone.setDefault(zone);
        }
        // The name that came as the string null shows as empty.
        assertEquals("", ((TextView) row.findViewById(R.id.txtQmoteName)).getText().toString());
        assertEquals("2026-07-01 12:00:00", ((TextView) row.findViewById(R.id.txtHintLine)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.txtUartMsg).getVisibility());
        other.getView(1, row, log);
        // An entry whose time is the string null shows no time at all.
        assertEquals("", ((TextView) row.findViewById(R.id.txtHintLine)).getText().toString());

        p.findViewById(R.id.btn_blue).performClick();
        // The page is opened after a cloud call, so the started activity is awaited.
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
        String url = next(p).getDataString();
        // The applets link is the cloud's applets path with an ott query value.
        assertTrue(url, url.startsWith(CloudClient.serverUrl + "/users/ifttt_applets?ott="));
        // Fetched over HTTP to check that the cloud serves the connected page for this link.
        assertTrue(fetch(url).contains("IFTTT is connected"));

        p.findViewById(R.id.btn_disconnect).performClick();
        confirmDialog();
        // After the confirmed disconnect, the disconnect button and the log are both hidden.
        waitFor(() -> p.findViewById(R.id.btn_disconnect).getVisibility() == View.GONE);
        assertEquals(View.GONE, p.findViewById(R.id.layout_log).getVisibility());
        // Any non-zero status means the cloud no longer reports IFTTT as connected.
        assertNotEquals(0, status("ifttt"));
    }

    /** G1: Zapier (with location in triggers) and Muzzley links and disconnect, WeMo reset, GoPro info. */
    @Test
    public void zapierMuzzleyWemoAndGoproScreens() {
        String email = logIn();
        Hosts.cloud.linkIntegration(email, "zapier");
        Hosts.cloud.linkIntegration(email, "muzzley");
        Hosts.cloud.linkIntegration(email, "wemo");
        QmoteDevice q = new QmoteDevice(ADDRESS, "Qmote 0001", "", 1, "", 50, "", "", 4, "");
        assertTrue(app.qmoteManager.addQmote(q));
        // A WeMo action (function 18) on click 1 and a light action (function 23) on click 2, so
        // the WeMo reset must remove only the first.
        q.getManager().add(new Action(ADDRESS, 1, 18, true, 1, new WemoInfo("{\"wemos\":[]}")));
        q.getManager().add(new Action(ADDRESS, 2, 23, true, 1, new TypedEvent(1, "light: Hall", "hu_1", 0)));

        PlatformActivity zapier = platform(R.id.btn_zapier);
        // The disconnect button turns visible once the cloud reports the link.
        waitFor(() -> zapier.findViewById(R.id.btn_disconnect).getVisibility() == View.VISIBLE);
        // Location in triggers: the menu asks for the permission and keeps the choice once granted.
        Toolbar bar = zapier.findViewById(R.id.tbPlatform);
        // Choosing the menu item starts the runtime permission request, which shows up as a
        // started activity whose extra lists the permissions.
        bar.getMenu().performIdentifierAction(R.id.checked_Location, 0);
        String[] permissions = next(zapier).getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(app).grantPermissions(permissions);
        // The result is delivered by hand with code 114 and every permission granted; the screen
        // then stores uart_location and checks the menu item.
        zapier.onRequestPermissionsResult(114, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(app.getSharedPreferences("QCLOUD_SP", 0).getBoolean("uart_location", false));
        assertTrue(bar.getMenu().findItem(R.id.checked_Location).isChecked());
        zapier.findViewById(R.id.btn_blue).performClick();
        assertEquals(zapier.getString(R.string.link_zapier_website), next(zapier).getDataString());

        PlatformActivity muzzley = platform(R.id.btn_muzzley);
        waitFor(() -> muzzley.findViewById(R.id.btn_disconnect).getVisibility() == View.VISIBLE);
        muzzley.findViewById(R.id.btn_blue).performClick();
        // Muzzley's button opens its store page.
        assertEquals("market://details?id=com.muzzley", next(muzzley).getDataString());
        muzzley.findViewById(R.id.btn_disconnect).performClick();
        confirmDialog();
        waitFor(() -> muzzley.findViewById(R.id.btn_disconnect).getVisibility() == View.GONE);
        assertNotEquals(0, status("muzzley"));

        PlatformActivity wemo = platform(R.id.btn_wemo);
        wemo.findViewById(R.id.btn_disconnect).performClick();
        confirmDialog();
        // The reset removes the function 18 action; the function 23 action is left, as the next
        // line checks.
        waitFor(() -> q.getManager().size() == 1);
        assertEquals(23, q.getManager().getAction(0).getFunction());
        assertNotEquals(0, status("wemo"));

        PlatformActivity gopro = platform(R.id.btn_gopro);
        // GoPro shows neither a link nor a disconnect button.
        assertEquals(View.GONE, gopro.findViewById(R.id.btn_blue).getVisibility());
        assertEquals(View.GONE, gopro.findViewById(R.id.btn_disconnect).getVisibility());
    }

    /** G2: LIFX linked through the bridge's OAuth page, its lights discovered, unlinked with its actions. */
    @Test
    public void lifxLinksThroughOauthPageDiscoversAndUnlinks() throws IOException {
        logIn();
        // The bridge keys its links by this token, as isLinked checks below.
        String token = app.getSharedPreferences("QCLOUD_SP", 0).getString("oauth_token", "");
        QmoteDevice q = new QmoteDevice(ADDRESS, "Qmote 0001", "", 1, "", 50, "", "", 4, "");
        assertTrue(app.qmoteManager.addQmote(q));
        // A LIFX action (function 16) and a light action (function 23); unlinking LIFX must remove
        // only the first.
        q.getManager().add(new Action(ADDRESS, 1, 16, true, 1, new TypedEvent(1, "light: Desk", "lx_d073d5000001", 0)));
        q.getManager().add(new Action(ADDRESS, 2, 23, true, 1, new TypedEvent(1, "light: Hall", "hu_1", 0)));
        DeviceRegistry.getInstance().reset(); // lights found by earlier tests

        ActivityController<PlatformActivity> pc = platformScreen(R.id.btn_lifx);
        PlatformActivity p = pc.get();
        p.findViewById(R.id.layout_quantum).performClick();
        assertEquals(p.getString(R.string.quantum), next(p).getDataString());
        p.findViewById(R.id.btn_blue).performClick();
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
        // The OAuth page opens in WebActivity, built from the intent the platform screen started.
        ActivityController<WebActivity> wc = Robolectric.buildActivity(WebActivity.class, next(p)).setup();
        WebView web = wc.get().findViewById(R.id.webView);
        // a confirm on the page, closed with the back key, answers it as cancelled
        JsResult answer = new JsResult(null);
        assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, "", "Allow?", answer));
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(answer).wasCancelled());
        // The user allows the link on the bridge's page: the page's client loads the allow link,
        // and the bridge's redirect to qmote:// comes back to it.
        String allowUrl = allowLink(shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false: the allow link is loaded inside the web view itself.
        assertFalse(client.shouldOverrideUrlLoading(web, allowUrl));
        assertEquals(allowUrl, shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, redirect(allowUrl)));
        Intent back = next(wc.get());
        assertEquals(PlatformActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(wc.get().isFinishing());
        // Sent through newIntent, because the platform screen is still running.
        pc.newIntent(back);
        // Discovery fills the registry; once the group is listed, the desk light keeps the id used
        // by the action.
        waitFor(() -> DeviceRegistry.getInstance().getDeviceId("group: Living room") != null);
        assertEquals("lx_d073d5000001", DeviceRegistry.getInstance().getDeviceId("light: Desk"));
        assertTrue(Hosts.bridge.isLinked(token, "lifx"));
        assertEquals(View.VISIBLE, p.findViewById(R.id.btn_disconnect).getVisibility());

        p.findViewById(R.id.btn_disconnect).performClick();
        confirmDialog();
        // The blue link button shows again once the bridge has unlinked.
        waitFor(() -> p.findViewById(R.id.btn_blue).getVisibility() == View.VISIBLE);
        assertFalse(Hosts.bridge.isLinked(token, "lifx"));
        assertEquals(1, q.getManager().size());
        assertEquals(23, q.getManager().getAction(0).getFunction());
    }

    /** G3: the account's and the LAN's switches listed, the LAN one's key fetched, both saved to the cloud. */
    @Test
    public void wemoListsCloudAndLanSwitchesAndSavesThem() throws Exception {
        logIn();
        // Holds the callback's result code: -1 until it runs, then the code it got.
        int[] code = {-1};
        // a switch saved to the account earlier (from another phone)
        app.cloudService.saveWemo("{\"wemos\":[{\"mac_address\":\"94103E5A0999\",\"name\":\"Porch\",\"wemo_type\":\"Insight\","
                + "\"authorization_data\":\"SDU porch\"}]}", (c, r, x) -> code[0] = c);
        waitFor(() -> code[0] == 0);
        assertTrue(app.qmoteManager.addQmote(new QmoteDevice(ADDRESS, "Desk", "", 0, "", 50, "", "", 1, "")));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // the phone on Wi-Fi
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active Wi-Fi connection, which the WeMo page's search runs on.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        ActionSetActivity set = functionPage("1", 20).get(); // WeMo
        String lan = Hosts.wemo.macAddress();
        // The search must find the LAN switch before the picker is opened.
        waitFor(() -> WemoRegistry.getInstance().getDevice(lan) != null);
        set.findViewById(R.id.btnBottom).performClick();
        ListView found = ShadowDialog.getLatestDialog().findViewById(R.id.lvContent);
        // Two entries: the LAN switch first, then the cloud's Porch switch.
        assertEquals(2, found.getAdapter().getCount());
        assertEquals(lan, found.getAdapter().getItem(0));
        found.performItemClick(null, 0, 0); // its key is fetched from the switch
        ListView chosen = set.findViewById(R.id.listUnderBtn);
        // The key fetch is asynchronous; the switch appears in the chosen list once the fetch
        // returns.
        waitFor(() -> chosen.getAdapter().getCount() == 1);
        set.findViewById(R.id.btnBottom).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        found = picker.findViewById(R.id.lvContent);
        found.performItemClick(null, 0, 0); // already chosen: only a notice, the picker stays
        assertEquals(app.getString(R.string.wemo_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isShowing());
        found.performItemClick(null, 1, 1); // the cloud's switch
        // Runs the list update the item click posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The first chosen switch is set to off, so it saves with status 0 while the cloud switch
        // keeps 1.
        chosen.getChildAt(0).findViewById(R.id.wemo_off).performClick();
        save(set);
        waitFor(() -> app.qmoteManager.findQmote(ADDRESS).getManager().size() == 1);

        // The expected authorization: the id is the first 24 characters of the device identifier
        // followed by the switch's MAC. It is signed with HMAC-SHA1 under the switch's key over
        // the id, two newlines and 1893456000, Base64-encoded, and written as SDU
        // id:signature:1893456000.
        String id = Logger.getDeviceIdentifier(app).substring(0, 24) + lan;
        String key = Hosts.wemo.smartPrivateKey(id);
        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
        String auth = "SDU " + id + ":" + Base64.getEncoder().encodeToString(hmac.doFinal((id + "\n\n1893456000").getBytes())) + ":1893456000";
        // The saved action's WemoInfo JSON lists both switches in the order they were chosen.
        JSONArray saved = new JSONObject(((WemoInfo) app.qmoteManager.findQmote(ADDRESS).getManager().getAction(0).getExtra()).getJson()).getJSONArray("wemos");
        assertEquals("0", saved.getJSONObject(0).getString("status"));
        assertEquals(auth, saved.getJSONObject(0).getString("authorization_data"));
        assertEquals("1", saved.getJSONObject(1).getString("status"));
        code[0] = -1;
        String[] cloud = {null};
        // The cloud now returns both switches, with the LAN switch second carrying the same
        // authorization.
        app.cloudService.getWemo((c, r, x) -> { cloud[0] = r; code[0] = c; });
        waitFor(() -> code[0] == 0);
        JSONArray list = new JSONArray(cloud[0]);
        assertEquals(2, list.length());
        assertEquals(auth, list.getJSONObject(1).getString("authorization_data"));
    }

    /** G3: the search ends the wait when its port is taken, goes past a switch that is gone, and a refused key is reported. */
    @Test
    public void wemoSearchAndKeyFailuresEndTheWait() throws Exception {
        assertTrue(app.qmoteManager.addQmote(new QmoteDevice(ADDRESS, "Desk", "", 0, "", 50, "", "", 1, "")));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        try (DatagramSocket taken = new DatagramSocket(1900)) { // another app holds the SSDP port
            functionPage("1", 20).get(); // WeMo
            Dialog loading = ShadowDialog.getLatestDialog();
            // The loading dialog must still close although the search cannot bind its port.
            waitFor(() -> !loading.isShowing());
        }
        // The registry is cleared so the scan starts only from the dead location plus whatever it
        // finds.
        WemoRegistry.getInstance().clear();
        WemoRegistry.getInstance().addLocation("http://127.0.0.9:49153/setup.xml"); // a switch that went off
        Boolean[] done = {null};
        // The scan must still report back and must also find the live switch.
        new DeviceDiscovery().scan(result -> done[0] = result);
        waitFor(() -> done[0] != null);
        assertNotNull(WemoRegistry.getInstance().getDevice(Hosts.wemo.macAddress()));
        // a switch without the remote access control answers 404
        WemoDevice old = new WemoDevice();
        old.setupUrl = Hosts.wemo.location().replace("setup.xml", "old/setup.xml");
        old.deviceId = "old";
        done[0] = null;
        new WemoKeyFetcher().fetchKey(old, (success, key) -> done[0] = success);
        waitFor(() -> done[0] != null);
        // The fetcher reports failure through its success flag.
        assertFalse(done[0]);
    }

    /** G4 (and Nest's link): a heat temperature, a fan timer and away saved on the thermostat page, then run. */
    @Test
    public void thermostatPageSavesModeTemperatureAndFanTimerThatRun() throws Exception {
        logIn();
        QmoteDevice q = new QmoteDevice(ADDRESS, "Desk", "", 0, "", 50, "", "", 1, "");
        assertTrue(app.qmoteManager.addQmote(q));

        ActivityController<ActionSetActivity> sc = thermostatPage("1");
        ActionSetActivity set = sc.get();
        // The bottom button appears once the page has loaded.
        waitFor(() -> set.findViewById(R.id.layoutBottomButton).getVisibility() == View.VISIBLE);
        set.findViewById(R.id.btnBottom).performClick();
        waitFor(() -> shadowOf(set).peekNextStartedActivity() != null);
        // allowOnPage completes the bridge's OAuth page that the button opened, and its intent
        // comes back to this page through newIntent.
        sc.newIntent(allowOnPage(set));
        pick(set, 1); // Hallway
        // The mode the chosen thermostat reports is preselected.
        assertEquals("heat", ((Spinner) set.findViewById(R.id.spinner)).getSelectedItem());
        ((CheckBox) set.findViewById(R.id.check_temp)).setChecked(true);
        ((SeekBar) set.findViewById(R.id.seekbar)).setProgress(24);
        // Progress 24 shows as 21.0, the target temperature later read from the bridge.
        assertEquals("21.0", text(set, R.id.txt_right));
        save(set);
        waitFor(() -> q.getManager().size() == 1);

        ActionSetActivity fan = thermostatPage("2").get();
        pick(fan, 1);
        ((Spinner) fan.findViewById(R.id.spinner)).setSelection(5); // fan
        // Lets the fan controls the spinner brought up lay out before the slider is touched.
        shadowOf(Looper.getMainLooper()).idle();
        View slider = ((ViewGroup) fan.findViewById(R.id.seekbar_fan)).getChildAt(0);
        // A tap in the middle picks the fifth of nine slots, shown as 60 and later set on the
        // bridge as fan_timer_duration 60.
        tap(slider, slider.getWidth() / 2f); // the middle of the nine slots
        assertEquals("60", text(fan, R.id.txt_right));
        save(fan);
        waitFor(() -> q.getManager().size() == 2);

        ActionSetActivity away = thermostatPage("3").get();
        pick(away, 0); // Home
        away.findViewById(R.id.away).performClick();
        save(away);
        waitFor(() -> q.getManager().size() == 3);

        // the actions run on the button's clicks (from a known state: other tests use the same bridge)
        CloudApiClient nest = new CloudApiClient(app, null, 25);
        int[] reset = {0};
        // The bridge state of both devices is reset, and both callbacks must return before any
        // press.
        nest.sendAction("nt_hallway", new JSONObject("{\"mode\":\"off\",\"fan_timer_duration\":\"0\"}"), (ok, m) -> reset[0]++);
        nest.sendAction("ns_home", new JSONObject("{\"homeaway\":\"home\"}"), (ok, m) -> reset[0]++);
        waitFor(() -> reset[0] == 2);
        BleButton button = new BleButton(ADDRESS, Logger.defaultName(ADDRESS));
        // A fresh manager replaces the one the pages used, before the service starts and the
        // button connects.
        app.qmoteManager = new QmoteManager(app);
        Robolectric.buildService(QService.class).create().startCommand(0, 1);
        // The button must notify and the device must show status 1 before the first press.
        waitFor(() -> button.buttonNotifying && app.qmoteManager.findQmote(ADDRESS).getStatus() == 1);
        button.press(1);
        waitFor(() -> "heat".equals(Hosts.bridge.state("nt_hallway").get("mode")));
        assertEquals(21.0, Hosts.bridge.state("nt_hallway").get("target_temperature_c"));
        button.press(2);
        waitFor(() -> Integer.valueOf(60).equals(Hosts.bridge.state("nt_hallway").get("fan_timer_duration")));
        button.press(3);
        waitFor(() -> "away".equals(Hosts.bridge.state("ns_home").get("homeaway")));
    }

    /** The thermostat page of a saved action restores its device, mode, unit and range; saved again unchanged. */
    @Test
    public void editingAThermostatActionRestoresItsSettings() throws IOException {
        logIn();
        QmoteDevice q = new QmoteDevice(ADDRESS, "Desk", "", 0, "", 50, "", "", 1, "");
        assertTrue(app.qmoteManager.addQmote(q));
        // A saved heat-cool action for nt_hallway with the range 60-75.
        q.getManager().add(new Action(ADDRESS, 1, 25, true, 0, new ThermostatMode("heat-cool", "Hallway", "nt_hallway", 2, "60-75")));
        // Nest is linked directly over HTTP, so the page can list its devices.
        linkNest();
        Bundle edit = new Bundle();
        // The action goes in as the key_action binder extra, which is the page's editing path.
        edit.putBinder("key_action", new DataBinder(q.getManager().getAction(0)));
        ActionSetActivity set = Robolectric.buildActivity(ActionSetActivity.class, new Intent(app, ActionSetActivity.class).putExtras(edit)).setup().get();
        waitFor(() -> set.findViewById(R.id.btn_list) != null);
        // Lets the device list and the restored settings reach the views.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hallway", text(set, R.id.btn_list));
        assertEquals("heat-cool", ((Spinner) set.findViewById(R.id.spinner)).getSelectedItem());
        assertTrue(((CheckBox) set.findViewById(R.id.check_temp)).isChecked());
        assertTrue(((ToggleButton) set.findViewById(R.id.toggle_temp)).isChecked());
        assertEquals("60", text(set, R.id.txt_left));
        assertEquals("75", text(set, R.id.txt_right));
        save(set);
        waitFor(() -> shadowOf(set).peekNextStartedActivity() != null); // back to the action list
        assertEquals(1, q.getManager().size());
        // Saved unchanged, its info still shows the range with the degrees F sign.
        assertEquals("Hallway - heat-cool(60-75\u00b0F)", ((ThermostatMode) q.getManager().getAction(0).getExtra()).getInfo());
    }

    /** From the app's main screen: the integrations button, then one platform's button. */
    PlatformActivity platform(int button) {
        return platformScreen(button).get();
    }

    ActivityController<PlatformActivity> platformScreen(int button) {
        // Granted before the main screen starts, so it asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE); // accepted at the app's start
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnIntegration).performClick();
        // Each screen's started intent builds the next screen.
        IntegrationActivity list = Robolectric.buildActivity(IntegrationActivity.class, next(main)).setup().get();
        list.findViewById(button).performClick();
        return Robolectric.buildActivity(PlatformActivity.class, next(list)).setup();
    }

    ActivityController<ActionSetActivity> functionPage(String click, int row) {
        // Opens the function list for the device and click, clicks a row, and sets up the action
        // page from the intent it starts; row is a list position, so the numbers 20 and 22 depend
        // on the list's order.
        SelectFunctionActivity select = Robolectric.buildActivity(SelectFunctionActivity.class, new Intent(app, SelectFunctionActivity.class)
                .putExtra("key_address", ADDRESS).putExtra("key_click", click)).setup().get();
        ListView functions = select.findViewById(R.id.list_function);
        functions.performItemClick(null, row, row);
        return Robolectric.buildActivity(ActionSetActivity.class, next(select)).setup();
    }

    /** Function 25 chosen for a click of the device, as SelectClickActivity opens the function list. */
    ActivityController<ActionSetActivity> thermostatPage(String click) {
        // Row 22 of the function list.
        return functionPage(click, 22);
    }

    /** The OAuth page that the app opened, allowed by the user; gives the intent that brings the caller back. */
    Intent allowOnPage(Activity caller) throws IOException {
        // The web screen is built from the intent the caller started, and the allow link is
        // followed without going to the page.
        ActivityController<WebActivity> wc = Robolectric.buildActivity(WebActivity.class, next(caller)).setup();
        WebView web = wc.get().findViewById(R.id.webView);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect(allowLink(shadowOf(web).getLastLoadedUrl()))));
        return next(wc.get());
    }

    /** The link the allow button of the bridge's authorization page (a GET form) goes to. */
    static String allowLink(String page) throws IOException {
        String html = fetch(page);
        // Matches the form's action and then the value of its state field, in that order in the
        // HTML.
        Matcher m = Pattern.compile("action=\"([^\"]+)\".*name=\"state\" value=\"(\\w+)\"").matcher(html);
        assertTrue(html, m.find());
        // The action is resolved against the page's URL so a relative action works, and state is
        // appended as a query because the form is sent by GET.
        return new URL(new URL(page), m.group(1) + "?state=" + m.group(2)).toString();
    }

    /** Where a link redirects to (without following it). */
    static String redirect(String link) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        // Redirects are turned off so the 302 and its Location header can be read.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** Links the account to the bridge's nest channel, as the user does on its page (see G4 for the app's own way there). */
    void linkNest() throws IOException {
        String token = app.getSharedPreferences("QCLOUD_SP", 0).getString("oauth_token", "");
        HttpURLConnection c = (HttpURLConnection) new URL(Hosts.bridge.url() + "/oauthUrl").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write(("{\"xim_channel\":\"nest\",\"quantum_token\":\"" + token + "\",\"redirect_url\":\"qmote://\"}").getBytes(StandardCharsets.UTF_8));
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The reply's authorization_url is cut out by a regex and its escaped slashes are undone;
        // following the allow link up to its redirect completes the link.
        redirect(allowLink(reply.replaceAll(".*\"authorization_url\":\"([^\"]+)\".*", "$1").replace("\\/", "/")));
    }

    /** Picks a thermostat or structure in the page's device dialog, once discovery has filled it. */
    static void pick(ActionSetActivity set, int position) {
        // The device button exists only after discovery, so it is awaited before the click.
        waitFor(() -> set.findViewById(R.id.btn_list) != null);
        set.findViewById(R.id.btn_list).performClick();
        ListView devices = ShadowDialog.getLatestDialog().findViewById(R.id.lvContent);
        devices.performItemClick(null, position, position);
    }

    static void save(ActionSetActivity set) {
        ((Toolbar) set.findViewById(R.id.tbActionSet)).getMenu().performIdentifierAction(R.id.act_saveAction, 0);
    }

    static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        // Down and then up at the same instant, at half the view's height.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void confirmDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnPositive).performClick();
    }

    static Intent next(Activity a) {
        // Consumes the intent, so each call returns the following one; fails when none was
        // started.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("no activity started", i);
        return i;
    }

    /** The account's connection state of an integration as the cloud reports it (0 = connected). */
    int status(String name) {
        // -1 until the callback sets the code.
        int[] code = {-1};
        app.cloudService.getIntegrateConnect(name, (c, r, x) -> code[0] = c);
        waitFor(() -> code[0] != -1);
        return code[0];
    }

    static String fetch(String url) throws IOException {
        // Reads the whole body as UTF-8 and closes the stream even on failure.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A click of a button of this account as the app sends it: the device's token from the cloud, then a trigger. */
    void click(String bd, String message) {
        CloudClient c = app.cloudService;
        CloudClient.ValueResult[] r = {null};
        // First step: the initial request returns si2 and a scope for the device.
        c.tokenRequestInitialize(bd, v -> r[0] = v);
        waitFor(() -> r[0] != null);
        String si2 = r[0].value, scope = r[0].secondValue;
        // Cleared so the next wait sees only the completion's result.
        r[0] = null;
        // CloudServer.deviceAnswer gives the device's reply to si2, and the completion returns the
        // token the trigger is sent with.
        c.tokenRequestCompletion(bd, scope, CloudServer.deviceAnswer(bd, si2), v -> r[0] = v);
        waitFor(() -> r[0] != null);
        int[] code = {-1};
        c.sendTrigger(r[0].value, 1, message, "", null, null, (cd, res, x) -> code[0] = cd);
        // The trigger must be answered with code 0 before the test goes on.
        waitFor(() -> code[0] == 0);
    }
}
