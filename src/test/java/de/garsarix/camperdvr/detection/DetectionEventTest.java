package de.garsarix.camperdvr.detection;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import de.garsarix.camperdvr.TestSupport;
import de.garsarix.camperdvr.TgTestReceiver;
import de.garsarix.camperdvr.stream.EncodedFrame;
import de.garsarix.camperdvr.stream.EncodedFrameDistributor;
import de.garsarix.camperdvr.stubs.TelegramStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that System.currentTimeMillis() in the app follows the Robolectric clock.
@Config(instrumentedPackages = {"de.garsarix.camperdvr.detection", "de.garsarix.camperdvr.events"})
public class DetectionEventTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelegramStandIn tg = new TelegramStandIn("123:ABC", "42");
    private DetectionEventCoordinator co;
    // Advances by 66666 per published frame.
    private long pts;

    @Before public void setUp() throws Exception {
        TestSupport.reset();
        app.getSharedPreferences("telegram", 0).edit().putString("token", "123:ABC").putString("chat_id", "42").putString("api_url", tg.start()).commit();
    }
    @After public void tearDown() { if (co != null) co.stop(); tg.stop(); }

    private static byte[] b(int... v) { byte[] r = new byte[v.length]; for (int i = 0; i < v.length; i++) r[i] = (byte) v[i]; return r; }
    private void publish(boolean key) {
        // 0x65 is an IDR slice header and 0x41 a non-IDR slice, each after a 4-byte start code.
        byte[] d = key ? b(0, 0, 0, 1, 0x65, 0x88, 0x84, 0x21, 0x7f) : b(0, 0, 0, 1, 0x41, 0x9a, 0x21, 0x6c, 0x42);
        // Frames are not config, on channel -1, at 1280×720.
        EncodedFrameDistributor.get().publish(new EncodedFrame(d, pts += 66666, key, false, -1, 1280, 720));
    }
    private static DetectionResult person() {
        // One "Person" object at 0.8 confidence with a normalised box from (0.2, 0.2) to (0.4,
        // 0.6), on a black 300×300 RGB image.
        DetectionResult r = new DetectionResult(); r.camera = "Front"; r.timestampMs = System.currentTimeMillis();
        r.frameWidth = 300; r.frameHeight = 300; r.rgb = new byte[300 * 300 * 3];
        DetectedObject o = new DetectedObject(); o.displayClass = "Person"; o.className = "person"; o.confidence = 0.8f; o.camera = "Front";
        o.left = 0.2f; o.top = 0.2f; o.right = 0.4f; o.bottom = 0.6f; r.objects.add(o);
        return r;
    }
    private static void advance(long ms) { ShadowSystemClock.advanceBy(ms, TimeUnit.MILLISECONDS); }

    @Test public void eventStoresSnapshotClipAndSendsTelegram() throws Exception {
        // The coordinator starts before anything is published so it sees every frame.
        co = new DetectionEventCoordinator(app); co.start();
        // SPS (0x67) and PPS (0x68) in one codec-config frame.
        EncodedFrameDistributor.get().publish(new EncodedFrame(b(0, 0, 0, 1, 0x67, 0x42, 0xc0, 0x1f, 0xda, 0, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80), 0, false, true, -1, 1280, 720));
        // 15 frames; only i = 0 is a key frame.
        for (int i = 0; i < 15; i++) publish(i % 15 == 0);
        DetectionConfig cfg = DetectionConfig.defaults();
        // The first person gives one event; a second at once returns 0 because of the cooldown.
        assertEquals(1, co.onResult(person(), cfg));
        assertEquals("cooldown", 0, co.onResult(person(), cfg));

        File ext = app.getExternalFilesDir(null);
        JSONObject e = new JSONObject(new String(Files.readAllBytes(new File(ext, "media-library/index-v1.json").toPath()), "UTF-8")).getJSONArray("events").getJSONObject(0);
        assertEquals("Person erkannt", e.getString("title"));
        // The clip is still pending because its post-roll has not yet passed.
        assertTrue(e.getJSONObject("clip").getBoolean("pending"));
        byte[] jpg = Files.readAllBytes(new File(ext, "snapshots/" + e.getString("snapshotId")).toPath());
        assertEquals((byte) 0xFF, jpg[0]); assertEquals((byte) 0xD8, jpg[1]);

        TelegramStandIn.Received photo = tg.await("sendPhoto", 5000);
        assertNotNull(photo);
        assertTrue(photo.text, photo.text.contains("Person erkannt") && photo.text.contains("Front"));
        // The photo sent is byte for byte the stored snapshot.
        assertArrayEquals(jpg, photo.file);

        // Post-roll: the first frame after 17 s closes the clip.
        String id = e.getString("id");
        File raw = new File(ext, "event-clips/" + id + ".h264"), side = new File(ext, "event-clips/" + id + ".json");
        advance(17000); publish(true);
        // Waits up to 250 × 20 ms = 5 s for the clip's JSON sidecar.
        for (int i = 0; i < 250 && side.length() == 0; i++) Thread.sleep(20);
        assertTrue(raw.length() > 0);
        JSONObject clip = new JSONObject(new String(Files.readAllBytes(side.toPath()), "UTF-8"));
        assertEquals("mp4", clip.getString("container"));
        // 16 = the 15 frames published before the event plus the one that closed the clip.
        assertEquals(16, clip.getInt("frameCount"));
        // At 17 s no video arrives within 1.5 s; 3 s more (20 s in all) lets it go out within 6 s,
        // named like `clipMp4(id)`.
        assertNull("no video before ~20 s", tg.await("sendVideo", 1500));
        advance(3000);
        TelegramStandIn.Received video = tg.await("sendVideo", 6000);
        assertNotNull(video);
        assertTrue(video.file.length > 0);
        assertEquals(co.clipMp4(id).getName(), video.fileName);
    }

    @Test public void aCorruptIndexKeepsTheEventsOfItsBackup() throws Exception {
        co = new DetectionEventCoordinator(app); co.start();
        for (int i = 0; i < 15; i++) publish(i % 15 == 0);
        File idx = new File(app.getExternalFilesDir(null), "media-library/index-v1.json");
        // The `.bak` holds one valid event "evt-alt" and the index itself is cut off mid-JSON.
        Files.write(new File(idx.getPath() + ".bak").toPath(), "{\"events\":[{\"id\":\"evt-alt\"}]}".getBytes("UTF-8"));
        Files.write(idx.toPath(), "{\"events\":[{\"id\":\"evt-a".getBytes("UTF-8"));
        assertEquals(1, co.onResult(person(), DetectionConfig.defaults()));
        org.json.JSONArray events = new JSONObject(new String(Files.readAllBytes(idx.toPath()), "UTF-8")).getJSONArray("events");
        // The new event is appended after the one recovered from the backup.
        assertEquals(2, events.length());
        assertEquals("evt-alt", events.getJSONObject(0).getString("id"));
    }

    @Test public void testReceiverSendsAndUnconfiguredSendsNothing() throws Exception {
        File snap = new File(app.getExternalFilesDir(null), "snapshots/s.jpg");
        snap.getParentFile().mkdirs();
        // Minimal JPEG of 4 bytes: start and end markers only.
        try (FileOutputStream o = new FileOutputStream(snap)) { o.write(b(0xFF, 0xD8, 0xFF, 0xD9)); }
        // Explicit component broadcast; idling the main looper runs the receiver.
        app.sendBroadcast(new Intent().setClassName(app, TgTestReceiver.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tg.await("sendMessage", 5000).text.contains("Telegram-Test"));
        // The 4-byte photo is the file just written, the only one in `snapshots`.
        assertEquals(4, tg.await("sendPhoto", 5000).file.length);

        int before = tg.received().size();
        // Every event id maps to the same snapshot file.
        TelegramDvr t = new TelegramDvr(app, id -> snap);
        app.getSharedPreferences("telegram", 0).edit().putString("chat_id", "7").commit();
        assertFalse("API answers 400", t.sendAlert("<b>x</b>"));
        // With the token removed Telegram is unconfigured: every send returns false and `onEvent`
        // sends nothing.
        app.getSharedPreferences("telegram", 0).edit().putString("chat_id", "42").remove("token").commit();
        assertFalse(t.sendAlert("<b>x</b>"));
        assertFalse(t.testSync(snap));
        assertFalse(t.sendVideoNow(snap, "v"));
        t.onEvent("evt-1", "Front", "Person erkannt", "", snap);
        assertFalse(DetectionEngine.get(app).testTelegram());
        // Gives any background send 300 ms to show up before checking that nothing new was
        // received.
        Thread.sleep(300);
        assertEquals(before, tg.received().size());
    }
}
