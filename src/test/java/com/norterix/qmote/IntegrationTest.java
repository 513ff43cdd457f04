package com.norterix.qmote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norterix.qmote.activity.IntegrationActivity;
import com.norterix.qmote.activity.MainActivity;
import com.norterix.qmote.activity.PlatformActivity;
import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.stub.CloudServer;
import com.norterix.qmote.stub.Hosts;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** G1-G4: the integrations list and platform screens, the bridge's OAuth link, WeMo and the thermostat. */
public class IntegrationTest extends AppTest {

    static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("no activity started", i);
        return i;
    }

    /** From the app's main screen: the integrations button, then one platform's button. */
    PlatformActivity platform(int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnIntegration).performClick();
        IntegrationActivity list = Robolectric.buildActivity(IntegrationActivity.class, next(main)).setup().get();
        list.findViewById(button).performClick();
        return Robolectric.buildActivity(PlatformActivity.class, next(list)).setup().get();
    }

    static void confirmDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btnPositive).performClick();
    }

    @Test
    public void iftttShowsLogOpensAppletsAndDisconnects() {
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
        Intent opened = next(p); System.out.println("OPENED " + opened);
        String url = opened.getDataString();
        assertTrue(url, url.startsWith(CloudClient.serverUrl + "/users/ifttt_applets?ott="));
        assertTrue(fetch(url).contains("IFTTT is connected"));

        p.findViewById(R.id.btn_disconnect).performClick();
        confirmDialog();
        waitFor(() -> p.findViewById(R.id.btn_disconnect).getVisibility() == View.GONE);
        assertEquals(View.GONE, p.findViewById(R.id.layout_log).getVisibility());
        assertNotEquals(0, status("ifttt"));
    }

    /** The account's connection state of an integration as the cloud reports it (0 = connected). */
    int status(String name) {
        int[] code = {-1};
        app.cloudService.getIntegrateConnect(name, (c, r, x) -> code[0] = c);
        waitFor(() -> code[0] != -1);
        return code[0];
    }

    static String fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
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
