/*
 * Robolectric tests for the guard feature. Each test stores Telegram settings pointing at a local
 * TelegramStandIn server, then sends GuardConfigReceiver broadcasts to arm or disarm the guard. It
 * feeds location fixes into Guard.evaluate and checks the alert as a sendMessage request that the
 * server records. Checks read state back through Guard.isArmed, Guard.isMoving, Guard.json and a
 * freshly loaded DetectionConfig. The server is started in setUp and stopped in tearDown, so every
 * test gets its own.
 */
package de.garsarix.camperdvr;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.detection.DetectionConfig;
import de.garsarix.camperdvr.detection.DetectionConfigStore;
import de.garsarix.camperdvr.stubs.TelegramStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    /**
     * The literals are floats widened to double, so LAT is not exactly 48.137. That is why the
     * anchor check allows 1e-5 and the distance checks allow a few metres.
     */
    private static final double LAT = 48.137f, LON = 11.575f;   // as the receiver reads them: floats
    private Application app;
    private TelegramStandIn tg;

    @Before public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        tg = new TelegramStandIn("123:abc", "42");
        // api_url sends the app's Telegram calls to the server that tg.start() just opened.
        // commit() writes synchronously, so the settings are in place before the first broadcast
        // is handled.
        app.getSharedPreferences("telegram", 0).edit().putString("token", "123:abc").putString("chat_id", "42")
                .putString("api_url", tg.start()).commit();
    }

    /**
     * Stopping the server here frees it even when an assertion has failed.
     */
    @After public void tearDown() { tg.stop(); }

    /** Sends GUARD_CONFIG and waits for its worker thread to finish. */
    private void config(Intent extras) throws Exception {
        // Only log text written after this point counts. Otherwise a "Guard config:" line from an
        // earlier call in the same test would end the wait at once.
        int from = AppLog.dump().length();
        app.sendBroadcast(extras.setAction(GuardConfigReceiver.ACTION));
        // Draining the main looper delivers the broadcast to the receiver. The receiver's worker
        // thread then runs on its own, hence the polling below.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls at most 100 × 50 ms, about 5 s, before the assertion decides.
        for (int i = 0; i < 100 && AppLog.dump().indexOf("Guard config:", from) < 0; i++) Thread.sleep(50);
        assertTrue(AppLog.dump().indexOf("Guard config:", from) >= 0);
    }

    /**
     * Moves the fix northMetres due north using 111,200 m per degree of latitude. For example,
     * fix(300) adds 300 / 111200 ≈ 0.0027° to LAT and leaves the longitude unchanged.
     */
    private static Location fix(double northM) {
        Location l = new Location("gps");
        l.setLatitude(LAT + northM / 111_200.0);
        l.setLongitude(LON);
        return l;
    }

    /**
     * Arms with an explicit anchor and a 100 m threshold, triggers one alert with a fix 300 m
     * away, then disarms and checks that everything is switched back off.
     */
    @Test public void armAnchorMovementAlertDisarm() throws Exception {
        config(new Intent().putExtra("armed", true).putExtra("anchor_lat", (float) LAT).putExtra("anchor_lon", (float) LON)
                .putExtra("threshold", 100));
        assertTrue(Guard.isArmed(app));
        DetectionConfig saved = new DetectionConfig();
        new DetectionConfigStore(app).load(saved);
        // Arming has to switch on all four detection flags as stored by DetectionConfigStore, not
        // just one of them.
        assertTrue(saved.enabled && saved.objectDetectionEnabled && saved.notificationsEnabled && saved.telegramEnabled);
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        JSONObject g = Guard.json(app);
        assertEquals(100, g.getInt("threshold_m"));
        assertEquals(48.137, g.getJSONObject("anchor").getDouble("lat"), 1e-5);

        Location far = fix(300);
        float d = Guard.evaluate(app, far);
        // The 3 m tolerance absorbs the metres-per-degree approximation and the float-rounded
        // anchor.
        assertEquals(300, d, 3);
        TelegramStandIn.Received m = tg.await("sendMessage", 5000);
        // The message uses the rounded distance. For example, 300.4 becomes "300 m vom
        // Standplatz".
        assertTrue(m.text, m.text.contains(Math.round(d) + " m vom Standplatz"));
        assertTrue(m.text, m.text.contains("https://maps.google.com/?q=" + far.getLatitude() + "," + far.getLongitude()));
        assertEquals("HTML", m.fields.get("parse_mode"));
        assertTrue(Guard.isMoving(app));

        config(new Intent().putExtra("armed", false));
        assertFalse(Guard.isArmed(app));
        assertFalse(Guard.json(app).has("anchor"));
        new DetectionConfigStore(app).load(saved);
        assertFalse(saved.enabled || saved.objectDetectionEnabled);
        // Once disarmed, evaluate returns -1 instead of a distance.
        assertEquals(-1f, Guard.evaluate(app, far), 0);
    }

    /**
     * A requested threshold of 5 is raised to a 20 m floor. The first fix after arming without an
     * anchor becomes the anchor, and a re-arm soon after an alert suppresses a second message.
     */
    @Test public void thresholdFloorFirstFixAnchorAndCooldown() throws Exception {
        config(new Intent().putExtra("armed", true).putExtra("threshold", 5));
        assertEquals(20, Guard.json(app).getInt("threshold_m"));
        // No known position on arming: the first fix becomes the anchor.
        assertEquals(0f, Guard.evaluate(app, fix(0)), 0);
        assertTrue(Guard.json(app).has("anchor"));
        // 15 m is below the 20 m floor, so no alert is sent and moving stays false.
        assertEquals(15, Guard.evaluate(app, fix(15)), 2);
        assertFalse(Guard.isMoving(app));
        // 30 m exceeds the floor, so this fix sets moving and sends the single alert.
        assertEquals(30, Guard.evaluate(app, fix(30)), 2);
        assertTrue(tg.await("sendMessage", 5000).text.contains("30 m"));
        // Moving stays set for this arming: further fixes raise nothing.
        Guard.evaluate(app, fix(300));
        // Re-armed within 10 minutes of the alert: movement is noted, but no second alert.
        config(new Intent().putExtra("armed", true).putExtra("anchor_lat", (float) LAT).putExtra("anchor_lon", (float) LON));
        // Re-arming clears the moving flag.
        assertFalse(Guard.isMoving(app));
        Guard.evaluate(app, fix(300));
        assertTrue(Guard.isMoving(app));
        // Nothing arrives within 1.5 s, and the total of one message shows that only the first
        // alert was sent.
        assertNull(tg.await("sendMessage", 1500));
        assertEquals(1, tg.received().size());
    }
}
