/*
 * Tests `DetectionEngine`'s frame gating, its motion flag and its reporting when the model file is
 * absent. The config instruments the app packages so their clock follows Robolectric's. The
 * `analyse` helper advances that clock past the frame gap, feeds one frame and polls until the
 * analysed count reaches the expected value. `tearDown` stops the engine so its worker does not
 * outlive the test.
 */
package de.garsarix.camperdvr.detection;

import android.app.Application;

import de.garsarix.camperdvr.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that System.currentTimeMillis() in the app follows the Robolectric clock.
@Config(instrumentedPackages = {"de.garsarix.camperdvr.detection", "de.garsarix.camperdvr.events"})
public class DetectionEngineTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DetectionEngine engine;

    // Singletons are cleared before `get` so each test gets a fresh engine with fresh counters.
    @Before public void setUp() { TestSupport.reset(); engine = DetectionEngine.get(app); }
    @After public void tearDown() { engine.stop(); }

    // Builds a 300×300 grey frame, all zero, with an optional white 60×60 block at (100, 100), for
    // camera "Front" stamped with the current clock.
    private static DetectionFrame frame(int ch, boolean block) {
        byte[] g = new byte[300 * 300];
        if (block) for (int y = 100; y < 160; y++) for (int x = 100; x < 160; x++) g[y * 300 + x] = (byte) 255;
        return new DetectionFrame(g, 300, 300, ch, "Front", System.currentTimeMillis());
    }

    /** Feeds a frame 600 ms after the last one (over the 2 fps gap) and waits for the worker. */
    private void analyse(DetectionFrame f, long analysed) throws Exception {
        ShadowSystemClock.advanceBy(600, TimeUnit.MILLISECONDS);
        engine.onDetectionFrame(f);
        // Polls up to 100 × 20 ms = 2 s for the worker thread.
        for (int i = 0; i < 100 && engine.stats().framesAnalyzed < analysed; i++) Thread.sleep(20);
        assertEquals(engine.statusJson().toString(), analysed, engine.stats().framesAnalyzed);
    }

    @Test public void framesGiveMotionAndCountDrops() throws Exception {
        engine.config().enabled = true; engine.start();
        // Motion comes from change between analysed frames: the first blank frame gives none, the
        // block appearing gives motion, and the same block again gives none.
        analyse(frame(0, false), 1);
        assertFalse(engine.lastResult().motion);
        analyse(frame(0, true), 2);
        assertTrue(engine.lastResult().motion);
        assertEquals("Front", engine.lastResult().camera);
        analyse(frame(0, true), 3);
        assertFalse("identical frames", engine.lastResult().motion);

        // Less than 500 ms after the previous frame, so this one is received but dropped.
        engine.onDetectionFrame(frame(0, false)); // within 500 ms of the last one
        // With detection off for camera 1, its frame is dropped even though the gap was kept.
        engine.config().detectCam[1] = false;
        ShadowSystemClock.advanceBy(600, TimeUnit.MILLISECONDS);
        engine.onDetectionFrame(frame(1, true));
        JSONObject s = engine.statusJson();
        // 5 received = 3 analysed + 2 dropped.
        assertEquals(5, s.getLong("framesReceived"));
        assertEquals(2, s.getLong("framesDropped"));
        assertEquals(3, s.getLong("framesAnalyzed"));
    }

    @Test public void missingModelIsReportedAndSkipped() throws Exception {
        JSONObject s = engine.statusJson();
        assertFalse(s.getBoolean("modelLoaded"));
        // With no model the last error names the `.tflite` file.
        assertTrue(s.getString("lastError"), s.getString("lastError").contains(".tflite"));
        JSONObject b = engine.benchmarkJson();
        assertEquals("none", b.getString("selectedDelegate"));
        JSONArray r = b.getJSONArray("results");
        // The benchmark reports three delegates, each skipped for the missing model, and selects
        // "none"; loading stays false afterwards.
        assertEquals(3, r.length());
        for (int i = 0; i < 3; i++) assertEquals("skipped_missing_model", r.getJSONObject(i).getString("status"));
        assertFalse(engine.statusJson().getBoolean("modelLoaded"));
    }
}
