/*
 * Tests the path from a config broadcast to NewtService running a native binary.
 * NewtControlReceiver takes ACTION_CONFIG intents whose extras add to the stored config. It asks
 * for the service once id, secret, endpoint and enabled are all present, and stops it when enabled
 * turns false. The first test copies stubs/newt/libnewt.so into the native library folder, waits
 * in AppLog for its connection lines, and checks the secret is never logged. It also checks that
 * destroying the service ends the child process. The second test checks that an incomplete config
 * starts nothing and that a missing binary is logged and shown as status.
 */
package de.garsarix.camperdvr.newt;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import de.garsarix.camperdvr.TestSupport;
import de.garsarix.camperdvr.common.AppLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewtTest {
    /**
     * Value that must never appear anywhere in AppLog.
     */
    private static final String SECRET = "s3cr3t-Xq9";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    /**
     * Kept so tearDown can destroy a service a test left running. It is set to null once a test
     * destroys the service itself.
     */
    private ServiceController<NewtService> svc;

    @Before public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Robolectric gives the app no native library folder; the device's is where libnewt.so is unpacked.
        app.getApplicationInfo().nativeLibraryDir = tmp.newFolder("lib").getPath();
    }

    @After public void tearDown() { if (svc != null) svc.destroy(); }

    /**
     * Sends the config broadcast, then idles the main looper so the receiver has run before the
     * caller checks for started or stopped services.
     */
    private void config(Intent extras) {
        app.sendBroadcast(extras.setAction(NewtControlReceiver.ACTION_CONFIG));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service the broadcast asked for, as the system would. */
    private void runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NewtService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start request from the broadcast. Building the controller
        // and calling startCommand runs the service's create and start steps.
        svc = Robolectric.buildService(NewtService.class, started).create().startCommand(0, 1);
    }

    /**
     * Polls the log text after offset from, up to 100 times at 50 ms (about 5 s), because the
     * binary writes to the log asynchronously. from hides lines written before the test's own
     * actions.
     */
    private static void awaitLog(int from, String s) throws InterruptedException {
        for (int i = 0; i < 100 && AppLog.dump().indexOf(s, from) < 0; i++) Thread.sleep(50);
        assertTrue("log lacks: " + s, AppLog.dump().indexOf(s, from) >= 0);
    }

    @Test public void configStartsBinaryWithEnvironmentAndStopsIt() throws Exception {
        File bin = new File(app.getApplicationInfo().nativeLibraryDir, "libnewt.so");
        Files.copy(new File("stubs/newt/libnewt.so").toPath(), bin.toPath());
        assertTrue(bin.setExecutable(true));
        // The offset is taken before config, so awaitLog only matches output caused by this test.
        int from = AppLog.dump().length();
        config(new Intent().putExtra("id", "nwt4711abc").putExtra("secret", SECRET)
                .putExtra("endpoint", "https://pangolin.example").putExtra("enabled", true));
        runStartedService();
        awaitLog(from, "newt| INFO: Connecting to endpoint https://pangolin.example as newt nwt4711abc");
        awaitLog(from, "newt| INFO: Tunnel connection to server established");
        assertFalse(AppLog.dump().contains(SECRET));
        // Finds the child process whose command line holds the binary's path, so its exit can be
        // awaited after the service is destroyed.
        ProcessHandle newt = ProcessHandle.current().children()
                .filter(h -> h.info().commandLine().orElse("").contains(bin.getPath())).findFirst().get();

        config(new Intent().putExtra("enabled", false));
        // Disabling stops the service through the receiver. Robolectric only records that stop, so
        // destroy is called by hand.
        assertEquals(NewtService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        svc.destroy();
        svc = null;
        // The binary must exit within 2 s of the service being destroyed, or get throws a
        // TimeoutException.
        newt.onExit().get(2, TimeUnit.SECONDS);
    }

    @Test public void incompleteConfigDoesNotStartAndMissingBinaryIsReported() throws Exception {
        // Without a secret the config is incomplete, so no start is requested.
        config(new Intent().putExtra("id", "nwt4711abc").putExtra("endpoint", "https://pangolin.example")
                .putExtra("enabled", true));
        assertNull(shadowOf(app).getNextStartedService());
        int from = AppLog.dump().length();
        // Sending only the secret completes the stored config, so the earlier extras were kept
        // between broadcasts.
        config(new Intent().putExtra("secret", SECRET));
        runStartedService();
        // Nothing was copied into the empty lib folder, so the binary is missing.
        awaitLog(from, "newt: libnewt.so fehlt");
        // status is private, so reflection reads it from the running service instance.
        Field status = NewtService.class.getDeclaredField("status");
        status.setAccessible(true);
        assertEquals("Binary fehlt", status.get(svc.get()));
    }
}
