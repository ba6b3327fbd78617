/*
 * Robolectric tests for the fleet heartbeat. HeartbeatConfigReceiver broadcasts supply url, token
 * and vehicle extras, and the app posts a JSON heartbeat to a local FleetStandIn server. The tests
 * check the body's fields, including guard state when armed. They also check that the token shows
 * up in neither the body nor the app log, and that nothing is posted without a token. Extras from
 * separate broadcasts combine, so a later broadcast only changes the values it carries.
 */
package de.garsarix.camperdvr;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.stubs.FleetStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {
    private static final String TOKEN = "fl33t&t0k+n";   // needs URL encoding in the query
    private Application app;
    private FleetStandIn fleet;
    private String url;

    @Before public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        fleet = new FleetStandIn(TOKEN);
        url = fleet.start();
    }

    @After public void tearDown() { fleet.stop(); }

    /**
     * Only delivers the broadcast. Waiting for the post is left to fleet.await.
     */
    private void config(Intent extras) {
        app.sendBroadcast(extras.setAction(HeartbeatConfigReceiver.ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void configPostsOneHeartbeatWithGuardState() throws Exception {
        // The guard is armed before configuring, so the heartbeat must include guard and
        // guard_detail.
        Guard.arm(app);
        config(new Intent().putExtra("url", url).putExtra("token", TOKEN).putExtra("vehicle", "WOMO-1"));
        String body = fleet.await(5000);
        JSONObject hb = new JSONObject(body);
        assertEquals("WOMO-1", hb.getString("vehicle"));
        assertTrue(hb.getJSONObject("services").getBoolean("dvr"));
        assertTrue(hb.getJSONObject("storage").has("free"));
        // The pattern accepts, for example, "2d 3h 5m" or "3h 5m": days appear only when present.
        assertTrue(hb.getString("uptime").matches("(\\d+d )?\\d+h \\d+m"));
        assertTrue(hb.getBoolean("guard"));
        assertTrue(hb.getJSONObject("guard_detail").getBoolean("armed"));
        // The token may reach the server, but it must not be part of the JSON body.
        assertFalse(body.contains(TOKEN));
        // The pause lets any further request arrive. Zero pending and zero rejected then show that
        // exactly this one post was made.
        Thread.sleep(500);
        assertEquals(0, fleet.pending());
        assertEquals(0, fleet.rejected.get());
        assertFalse(AppLog.dump().contains(TOKEN));
    }

    /**
     * Without a token nothing is posted, and a later token-only broadcast still uses the earlier
     * url and vehicle.
     */
    @Test public void noTokenNoPostAndLaterExtrasKeepEarlierOnes() throws Exception {
        config(new Intent().putExtra("url", url).putExtra("vehicle", "WOMO-1"));
        // await returns null when no post arrives within a second.
        assertNull(fleet.await(1000));
        // Only the token is sent now; url and vehicle stay. Not armed: no guard fields.
        config(new Intent().putExtra("token", TOKEN));
        JSONObject hb = new JSONObject(fleet.await(5000));
        assertEquals("WOMO-1", hb.getString("vehicle"));
        assertFalse(hb.has("guard") || hb.has("guard_detail"));
    }
}
