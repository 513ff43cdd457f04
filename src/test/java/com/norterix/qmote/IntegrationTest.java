package com.norterix.qmote;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.qmote.activity.IntegrationActivity;
import com.norterix.qmote.activity.MainActivity;
import com.norterix.qmote.activity.PlatformActivity;
import com.norterix.qmote.activity.WebActivity;
import com.norterix.qmote.cloud2.DeviceRegistry;
import com.norterix.qmote.model.Action;
import com.norterix.qmote.model.QmoteDevice;
import com.norterix.qmote.model.TypedEvent;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.stub.CloudServer;
import com.norterix.qmote.stub.Hosts;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** G1-G4: the integrations list and platform screens, the bridge's OAuth link, WeMo and the thermostat. */
public class IntegrationTest extends AppTest {
    static final String ADDRESS = "C0:FF:EE:00:00:02";

    static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("no activity started", i);
        return i;
    }

    /** From the app's main screen: the integrations button, then one platform's button. */
    PlatformActivity platform(int button) {
        return platformScreen(button).get();
    }

    ActivityController<PlatformActivity> platformScreen(int button) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE); // accepted at the app's start
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnIntegration).performClick();
        IntegrationActivity list = Robolectric.buildActivity(IntegrationActivity.class, next(main)).setup().get();
        list.findViewById(button).performClick();
        return Robolectric.buildActivity(PlatformActivity.class, next(list)).setup();
    }

    static void confirmDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnPositive).performClick();
    }

    @Test
    public void iftttShowsLogOpensAppletsAndDisconnects() throws IOException {
        String email = logIn();
        Hosts.cloud.linkIntegration(email, "ifttt");
        click("C0:FF:EE:00:00:07", "hello");
        PlatformActivity p = platform(R.id.btn_ifttt);
        ListView log = p.findViewById(R.id.list_log);
        waitFor(() -> log.getAdapter() != null);
        assertEquals(View.VISIBLE, p.findViewById(R.id.btn_disconnect).getVisibility());
        assertEquals(1, log.getAdapter().getCount());
        View row = log.getAdapter().getView(0, null, log);
        assertEquals("hello", ((TextView) row.findViewById(R.id.txtUartMsg)).getText().toString());

        p.findViewById(R.id.btn_blue).performClick();
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
        String url = next(p).getDataString();
        assertTrue(url, url.startsWith(CloudClient.serverUrl + "/users/ifttt_applets?ott="));
        assertTrue(fetch(url).contains("IFTTT is connected"));

        p.findViewById(R.id.btn_disconnect).performClick();
        confirmDialog();
        waitFor(() -> p.findViewById(R.id.btn_disconnect).getVisibility() == View.GONE);
        assertEquals(View.GONE, p.findViewById(R.id.layout_log).getVisibility());
        assertNotEquals(0, status("ifttt"));
    }

    @Test
    public void lifxLinksThroughOauthPageDiscoversAndUnlinks() throws IOException {
        logIn();
        String token = app.getSharedPreferences("QCLOUD_SP", 0).getString("oauth_token", "");
        QmoteDevice q = new QmoteDevice(ADDRESS, "Qmote 0001", "", 1, "", 50, "", "", 4, "");
        assertTrue(app.qmoteManager.addQmote(q));
        q.getManager().add(new Action(ADDRESS, 1, 16, true, 1, new TypedEvent(1, "light: Desk", "lx_d073d5000001", 0)));
        q.getManager().add(new Action(ADDRESS, 2, 23, true, 1, new TypedEvent(1, "light: Hall", "hu_1", 0)));

        ActivityController<PlatformActivity> pc = platformScreen(R.id.btn_lifx);
        PlatformActivity p = pc.get();
        p.findViewById(R.id.btn_blue).performClick();
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
        ActivityController<WebActivity> wc = Robolectric.buildActivity(WebActivity.class, next(p)).setup();
        WebView web = wc.get().findViewById(R.id.webView);
        // The user allows the link on the bridge's page: the web view itself loads the allow link
        // (once), and the bridge's redirect to qmote:// comes back to the page's client.
        String page = shadowOf(web).getLastLoadedUrl();
        String allowUrl = allowLink(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, allowUrl));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, redirect(allowUrl)));
        Intent back = next(wc.get());
        assertEquals(PlatformActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(wc.get().isFinishing());
        pc.newIntent(back);
        waitFor(() -> DeviceRegistry.getInstance().getDeviceId("group: Living room") != null);
        assertEquals("lx_d073d5000001", DeviceRegistry.getInstance().getDeviceId("light: Desk"));
        assertTrue(Hosts.bridge.isLinked(token, "lifx"));
        assertEquals(View.VISIBLE, p.findViewById(R.id.btn_disconnect).getVisibility());

        p.findViewById(R.id.btn_disconnect).performClick();
        confirmDialog();
        waitFor(() -> p.findViewById(R.id.btn_blue).getVisibility() == View.VISIBLE);
        assertFalse(Hosts.bridge.isLinked(token, "lifx"));
        assertEquals(1, q.getManager().size());
        assertEquals(23, q.getManager().getAction(0).getFunction());
    }

    /** The link the allow button of the bridge's authorization page (a GET form) goes to. */
    static String allowLink(String page) throws IOException {
        String html = fetch(page);
        Matcher m = Pattern.compile("action=\"([^\"]+)\".*name=\"state\" value=\"(\\w+)\"").matcher(html);
        assertTrue(html, m.find());
        return new URL(new URL(page), m.group(1) + "?state=" + m.group(2)).toString();
    }

    /** Where a link redirects to (without following it). */
    static String redirect(String link) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** The account's connection state of an integration as the cloud reports it (0 = connected). */
    int status(String name) {
        int[] code = {-1};
        app.cloudService.getIntegrateConnect(name, (c, r, x) -> code[0] = c);
        waitFor(() -> code[0] != -1);
        return code[0];
    }

    static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A click of a button of this account as the app sends it: the device's token from the cloud, then a trigger. */
    void click(String bd, String message) {
        CloudClient c = app.cloudService;
        CloudClient.ValueResult[] r = {null};
        c.tokenRequestInitialize(bd, v -> r[0] = v);
        waitFor(() -> r[0] != null);
        String si2 = r[0].value, scope = r[0].secondValue;
        r[0] = null;
        c.tokenRequestCompletion(bd, scope, CloudServer.deviceAnswer(bd, si2), v -> r[0] = v);
        waitFor(() -> r[0] != null);
        int[] code = {-1};
        c.sendTrigger(r[0].value, 1, message, "", null, null, (cd, res, x) -> code[0] = cd);
        waitFor(() -> code[0] == 0);
    }
}
