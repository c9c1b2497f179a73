/*
 * Base class for the Robolectric tests. One ApiServer per test class serves a data file, and
 * before each test Config is pointed at that server's URLs so the app's Client talks to it. The
 * helpers do by hand what the platform would do asynchronously. waitFor pumps the main looper
 * until a condition holds. runNextService runs a LoginService that an activity asked to start.
 * waitForNextActivity polls for the next started activity. Subclasses log in through
 * app().getClient() and then build activities.
 */
package net.evnemex.tvteam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import net.evnemex.tvteam.io.Config;
import net.evnemex.tvteam.services.LoginService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tvapi.ApiServer;

/** Runs the app in Robolectric against the API stand-in, with its data file, on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String USER = "viewer", PASSWORD = "secret1";
    static ApiServer api;

    @BeforeClass
    public static void startApi() throws Exception {
        // Port 0 is passed here; the URLs used by the tests are read back from the server in
        // pointConfigAtApi rather than built from a port.
        api = new ApiServer(Paths.get("stubs/api-data.txt"), 0);
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    @Before
    public void pointConfigAtApi() {
        // Reset before every test, because tests change Config.api: one points it at a missing
        // path, another at a second server.
        Config.api = api.getApiUrl();
        Config.previewImgBase = api.getPreviewImgBase();
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds: loaders and services work on their own threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 15-second deadline. The condition is checked after each idle and before the timeout
        // check, so it still gets one last look at the deadline.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // idle runs the tasks queued on the main thread, such as results posted back by
            // loaders; without it those results would never reach the views.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Does the host's part for the next started service: runs LoginService with its intent. */
    static Intent runNextService() {
        // Robolectric only records startService calls, so the test asserts that the next one
        // targets LoginService and then creates it and delivers the intent with flags 0 and start
        // id 1.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(LoginService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(LoginService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    static Intent waitForNextActivity(Activity from) throws InterruptedException {
        // A one-element array lets the lambda store the intent it found, because the lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }
}
