/*
 * Feeds TripLog GPS fixes and ticks while advancing the main looper clock. It checks that small
 * jumps while parked start nothing, real movement starts one trip, and five minutes without
 * movement end it. After four steps of about 333 m, the trip's distance must match the summed
 * Location.distanceBetween values. Start and end points and times come from the first and last
 * moving fixes. The closed trip must still be listed after TestSupport.reset.
 */
package de.garsarix.camperdvr.trip;

import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import de.garsarix.camperdvr.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripLogTest {
    @Before public void setUp() { TestSupport.reset(); }

    /**
     * Fix at the given latitude with longitude fixed at 8.0. The elapsed realtime comes from the
     * shadowed clock, so it moves forward with later().
     */
    private static Location fix(double lat, long t) {
        Location l = new Location("gps");
        l.setLatitude(lat); l.setLongitude(8.0); l.setTime(t);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Advances Robolectric's main looper and its clock by the given seconds, running anything that
     * falls due.
     */
    private static void later(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

    @Test public void routeMakesOneTripThatEndsAfterFiveIdleMinutesAndSurvives() throws Exception {
        TripLog log = TripLog.get(RuntimeEnvironment.getApplication());
        log.onTick(null);
        log.onLocation(fix(50.0, 1000));
        later(30);
        log.onLocation(fix(50.0015, 2000));     // ~167 m: jitter at the parked point, no trip
        later(600);
        log.onTick(null);
        assertEquals(0, log.trips().length());

        double sum = 0, prev = 50.0;
        for (int i = 1; i <= 4; i++) {          // ~333 m per minute northwards
            later(60);
            double lat = 50.0 + 0.003 * i;
            // The fix time runs 1000 + i * 60000, so the first moving fix is at 61000 and the
            // fourth at 241000, the start and end asserted below.
            log.onLocation(fix(lat, 1000 + i * 60_000L));
            float[] d = new float[1];
            Location.distanceBetween(prev, 8.0, lat, 8.0, d);
            sum += d[0]; prev = lat;
        }
        // Four minutes after the last moving fix the trip must still be open.
        later(240);
        log.onLocation(fix(prev + 0.0003, 999_000));  // ~33 m: standing, not movement
        log.onTick(null);
        assertEquals("4 minutes idle: trip still running", 0, log.trips().length());
        // 61 more seconds make 301 s since movement, past five minutes, so this tick closes the
        // trip.
        later(61);
        log.onTick(null);
        JSONArray a = log.trips();
        assertEquals(1, a.length());
        JSONObject t = a.getJSONObject(0);
        // Within 2 m of the summed steps; the final ~33 m step adds nothing, and endLat is the
        // last moving fix.
        assertEquals(sum, t.getDouble("distanceM"), 2);
        assertEquals(50.0, t.getDouble("startLat"), 1e-6);
        assertEquals(prev, t.getDouble("endLat"), 1e-6);
        assertEquals(61_000, t.getLong("start"));
        assertEquals(241_000, t.getLong("end"));

        // After TestSupport.reset a new instance must still list the trip.
        TestSupport.reset();
        log = TripLog.get(RuntimeEnvironment.getApplication());
        assertEquals(1, log.trips().length());
    }
}
