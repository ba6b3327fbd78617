/*
 * Robolectric tests for RecordingService. The tests check its foreground notification and that it
 * holds exactly one recording reference on CamperDvrEngine even when started twice. They also
 * check that encoder files from earlier days are pruned after a minute of looper time, and that
 * the reference is released when the service is destroyed, including when that happens right after
 * starting. Progress on other threads is observed through the log, the engine's recordingRefs
 * count and file existence, polled by until().
 */
package de.garsarix.camperdvr;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.common.RecPaths;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.stream.CamperDvrEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingServiceTest {
    @Before public void setUp() { TestSupport.reset(); }

    /**
     * Polls up to 200 × 50 ms, about 10 s, then asserts once more with the given description.
     */
    private static void until(String what, java.util.function.BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(what, ok.getAsBoolean());
    }

    @Test public void recordsWithOwnerPrunesOldFilesAndReleasesOnStop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.bindDvr();
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        File dir = RecPaths.encoderDir(app);
        // Names follow quad-yyyyMMdd-HHmmss.mp4. "old" is dated three days back and "today" now,
        // so pruning must remove only the first.
        File old = new File(dir, "quad-" + f.format(new Date(System.currentTimeMillis() - 3 * 86_400_000L)) + ".mp4");
        File today = new File(dir, "quad-" + f.format(new Date()) + ".mp4");
        assertTrue(old.createNewFile() && today.createNewFile());

        // A second start while the first still takes the cameras takes no second reference.
        ServiceController<RecordingService> svc = Robolectric.buildService(RecordingService.class).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals("Camper DVR – Daueraufnahme",
                shadowOf(shadowOf(svc.get()).getLastForegroundNotification()).getContentTitle());
        CamperDvrEngine engine = CamperDvrEngine.get(app, DvrServiceConnector.get(app));
        // The log line marks the acquire; after it the engine must count one reference, not two.
        until("recording owner", () -> AppLog.dump().contains("continuous recording acquire=true"));
        assertEquals(1, engine.recordingRefs);

        // Advances the main looper's clock by 61 s, so work posted up to a minute ahead runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        until("old file pruned", () -> !old.exists());
        assertTrue(today.exists());

        // stop() asks the platform to stop the service, which the shadow only records; destroy()
        // then runs onDestroy.
        RecordingService.stop(app);
        assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        svc.destroy();
        until("owner released", () -> engine.recordingRefs == 0);
    }

    @Test public void stopWhileTheCamerasAreStillTakenGivesThemBack() throws Exception {
        TestSupport.bindDvr();
        // Destroys right after the first start, before the cameras may be fully taken.
        Robolectric.buildService(RecordingService.class).create().startCommand(0, 1).destroy();
        // Joining the "rec-svc" threads lets any acquire still running finish before the count is
        // read.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("rec-svc")) t.join();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(0, CamperDvrEngine.get(app, DvrServiceConnector.get(app)).recordingRefs);
    }
}
