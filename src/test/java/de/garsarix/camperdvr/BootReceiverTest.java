/*
 * Checks which services a boot-completed broadcast starts: the stream and recording services by
 * default, the bridge once its autostart preference is set, and the newt service only after an
 * endpoint joins the enabled id and secret. Each boot() call delivers the broadcast and then
 * drains the started-service queue, so each assertion sees just that boot's starts.
 */
package de.garsarix.camperdvr;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.garsarix.camperdvr.bridge.CamBridgeService;
import de.garsarix.camperdvr.newt.NewtService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private Application app;

    @Before public void setUp() { TestSupport.reset(); app = RuntimeEnvironment.getApplication(); }

    private List<String> boot() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<String> started = new ArrayList<>();
        // Polling until null empties the shadow's queue; without this, the next boot() would also
        // return services started earlier. Names are relative to the package, hence the leading
        // dot.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i.getComponent().getShortClassName());
        return started;
    }

    @Test public void bootStartsDefaultsAndOnlyConfiguredBridgeAndNewt() {
        assertEquals(Arrays.asList(".StreamForegroundService", ".RecordingService"), boot());

        app.getSharedPreferences("cam_bridge", 0).edit().putBoolean("autostart", true).commit();
        // Enabled with id and secret but no endpoint yet: the expected list shows newt is still
        // not started.
        app.getSharedPreferences("newt", 0).edit().putBoolean("enabled", true).putString("id", "i").putString("secret", "s").commit();
        assertEquals(Arrays.asList(".StreamForegroundService", ".RecordingService", ".bridge.CamBridgeService"), boot());

        app.getSharedPreferences("newt", 0).edit().putString("endpoint", "https://e").commit();
        assertEquals(Arrays.asList(".StreamForegroundService", ".RecordingService", ".bridge.CamBridgeService", ".newt.NewtService"), boot());
    }
}
