/*
 * Gives every app test the same footing: the local hosts start once per test class, and each test
 * gets a fresh default EventBus and the application object Robolectric built. waitFor pumps the
 * main looper while worker threads finish, so tests can wait on results that arrive from other
 * threads. logIn and confirm go through app.cloudService and the hosts' recorded mails, so
 * subclasses call them only after application() has set app.
 */
package com.norterix.qmote;

import android.os.Looper;
import android.telephony.SmsManager;

import com.norterix.qmote.cloud.CloudClient;
import com.norterix.qmote.manager.QApplication;
import com.norterix.qmote.stub.CloudServer;
import com.norterix.qmote.stub.Hosts;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the app's tests: the stand-in hosts on 127.0.0.1, the app as Robolectric starts
 * it from the manifest, a way to wait for the app's background work, and a signed-in account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Sim.class)
// Views draw real pixels (the screen capture's frames, the camera's pictures).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * Used for both the password and its confirmation at sign-up and again for the login in logIn,
     * so the two always match.
     */
    protected static final String PASSWORD = "secret1";

    /**
     * The phone's SIM: Robolectric's SmsManager has no SMS service to name the default subscription.
     * Set for every class: all share one sandbox, and SmsManager.getDefault() is one object in it
     * whose shadow is fixed by the config of the test that first made it.
     */
    @Implements(SmsManager.class)
    public static class Sim extends ShadowSmsManager {
        @Implementation
        protected int getSubscriptionId() {
            // A fixed id, so code that asks SmsManager for its subscription gets the same value in
            // every test.
            return 1;
        }
    }

    /**
     * Set before every test in application(); static helpers cannot reach it.
     */
    protected QApplication app;

    @BeforeClass
    public static void hosts() {
        // Runs before any test's application(), so the hosts are up before the app first contacts
        // them.
        Hosts.start();
    }

    @Before
    public void application() {
        // A new EventBus.getDefault() for each test: the old one keeps the screens and services that
        // earlier tests left subscribed, and its main-thread poster stays marked busy for good when a
        // worker posted after a test's last idle (Robolectric drops that message with the looper's queue).
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // The cast only works if the manifest names QApplication as the application class.
        app = (QApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds; the app's cloud and LAN tasks run on their
     * own threads and post their results back to it.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is in wall-clock time, not looper time, because the background threads run
        // in real time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Checked before each idle, so a condition that never holds fails with "timed out"
            // instead of hanging the run.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling delivers whatever worker threads have posted so far, and the 20 ms sleep
            // gives them time to progress. A condition that already holds returns before any idle.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers need no throws clause; the wait is given up.
                throw new RuntimeException(e);
            }
        }
    }

    /** A new account, created through the app, confirmed through the mail's link, then logged in through the app. */
    protected String logIn() {
        String email = "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        // A one-element array lets the lambda store the callback's first argument; -1 means no
        // answer yet and 0 means success.
        final int[] code = {-1};
        CloudClient.ResultCallback done = (c, result, refresh) -> code[0] = c;
        app.cloudService.signUp(email, PASSWORD, PASSWORD, done);
        // Must succeed before confirm, because confirm looks for the mail that the sign-up made
        // the server send.
        waitFor(() -> code[0] == 0);
        confirm(email);
        // Reset so the second wait cannot pass on the sign-up's 0.
        code[0] = -1;
        app.cloudService.loginWithCredentials(email, "", PASSWORD, "", done);
        waitFor(() -> code[0] == 0);
        return email;
    }

    /** Follows the confirmation link that the server mailed to this address. */
    protected static void confirm(String email) {
        // Only the first matching mail is followed; later mails to the same address are ignored.
        for (CloudServer.Mail mail : Hosts.cloud.mails()) {
            if (mail.to.equals(email) && mail.body.contains("/users/confirmation?token=")) {
                // Takes everything from the first "http" to the end of the body, so the link must
                // be the body's last part; trim drops trailing whitespace.
                String link = mail.body.substring(mail.body.indexOf("http"));
                try (InputStream in = new URL(link.trim()).openStream()) {
                    // Reading the whole response completes the request, so the server has handled
                    // the confirmation before this method returns.
                    in.readAllBytes();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
        // Reached when no mail matches, for example when the address never signed up.
        throw new AssertionError("no confirmation mail for " + email);
    }
}
