/*
 * Runs SimpleWebServer on a loopback port and drives its REST API with raw HTTP/1.1 requests. It
 * covers token auth, snapshots and storage, events, detection settings, zones and profiles,
 * Telegram and camera settings, the RTSP URL, and recordings. For recordings it checks byte
 * ranges, MPEG-TS analysis and the video-only live.ts stream. http opens one socket per request,
 * reads until the server closes, and splits the head at the first blank line. api adds the admin
 * token, and ok also asserts 200. Test media is generated here: Canvas-drawn JPEGs, a byte-pattern
 * MP4, and TS files assembled packet by packet.
 */
package de.garsarix.camperdvr.web;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import de.garsarix.camperdvr.CamYield;
import de.garsarix.camperdvr.TestSupport;
import de.garsarix.camperdvr.common.CameraConfig;
import de.garsarix.camperdvr.common.CameraDefinition;
import de.garsarix.camperdvr.common.RecPaths;
import de.garsarix.camperdvr.detection.DetectionEngine;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.recording.RecordingIndex;
import de.garsarix.camperdvr.stream.CamperDvrEngine;
import de.garsarix.camperdvr.stubs.TelegramStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Web-UI through the running server over loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SimpleWebServerTest {
    /**
     * Absolute folder makeTs writes into, where the recordings list then finds the file. tearDown
     * deletes the file made.
     */
    static final File DVR_DIR = new File("/storage/usb1-1-2-p1/.dvr");
    Application app;
    SimpleWebServer srv;
    /**
     * Admin token read from the server, sent either as a Bearer header or as the token query
     * parameter.
     */
    String token;
    File tsFile;

    @Before public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        srv = SimpleWebServer.get(app);
        // Port 0 picks a free port; srv.port then holds the real one, which the status answer must
        // report.
        srv.start("127.0.0.1", 0);
        token = srv.adminTokenForLocalDisplayOnly();
    }

    @After public void tearDown() {
        srv.stop();
        if (tsFile != null) tsFile.delete();
    }

    /**
     * Parsed reply: status code, raw header text and body bytes.
     */
    static final class Resp {
        int code; String head; byte[] body;
        String text() { return new String(body); }
        JSONObject obj() throws Exception { return new JSONObject(text()); }
        JSONArray arr() throws Exception { return new JSONArray(text()); }
    }

    /**
     * Always sends Content-Length, even 0, and reads until end of stream, so it returns only once
     * the server closes the connection. The status code is the second space-separated token of the
     * status line. ISO-8859-1 maps each byte to one char, so the split index is also a byte index.
     */
    Resp http(String method, String path, String auth, String body, String extra) throws Exception {
        try (Socket s = new Socket("127.0.0.1", srv.port)) {
            byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
            s.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: x\r\n" + (auth == null ? "" : "Authorization: Bearer " + auth + "\r\n")
                    + (extra == null ? "" : extra) + "Content-Length: " + b.length + "\r\n\r\n").getBytes("UTF-8"));
            s.getOutputStream().write(b);
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            InputStream in = s.getInputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) all.write(buf, 0, n);
            byte[] a = all.toByteArray();
            int split = new String(a, "ISO-8859-1").indexOf("\r\n\r\n");
            Resp r = new Resp();
            r.head = new String(a, 0, split, "ISO-8859-1");
            r.code = Integer.parseInt(r.head.split(" ")[1]);
            r.body = Arrays.copyOfRange(a, split + 4, a.length);
            return r;
        }
    }

    Resp api(String method, String path, String body) throws Exception { return http(method, path, token, body, null); }

    Resp ok(String method, String path, String body) throws Exception {
        Resp r = api(method, path, body);
        assertEquals(method + " " + path + " " + r.text(), 200, r.code);
        return r;
    }

    /**
     * Writes a 640x360 single-colour JPEG at quality 90 into the snapshots folder under external
     * files, where the API lists snapshots.
     */
    File jpeg(String name, int color) throws Exception {
        File dir = new File(app.getExternalFilesDir(null), "snapshots");
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(color);
        File f = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 90, o); }
        return f;
    }

    /**
     * Every JPEG begins with the bytes FF D8.
     */
    static void assertJpeg(Resp r) {
        assertEquals(200, r.code);
        assertTrue(r.head, r.head.contains("image/jpeg"));
        assertEquals((byte) 0xFF, r.body[0]);
        assertEquals((byte) 0xD8, r.body[1]);
    }

    @Test public void tokenGuardsApiAndStartKeepsItsContract() throws Exception {
        // A missing token, a wrong Bearer token and a wrong query token all get 401.
        assertEquals(401, http("GET", "/api/v1/status", null, null, null).code);
        assertEquals(401, http("GET", "/api/v1/status", "falsch", null, null).code);
        assertEquals(401, http("GET", "/api/v1/status?token=falsch", null, null, null).code);
        JSONObject st = ok("GET", "/api/v1/status", null).obj();
        assertEquals(srv.port, st.getJSONObject("web").getInt("port"));
        assertTrue(st.has("detection") && st.has("rtsp") && st.has("engine") && st.has("storage"));
        // The token query parameter works as well as the header, here for logs.
        assertEquals(200, http("GET", "/api/v1/logs?token=" + token, null, null, null).code);
        // The root page is served without a token.
        Resp page = http("GET", "/", null, null, null);
        assertEquals(200, page.code);
        assertTrue(page.text().contains("Ereignisse"));

        // Setting an admin password replaces the token: the old token is now refused and the
        // password itself is accepted as Bearer.
        srv.setAdminPassword("x");
        assertEquals(401, http("GET", "/api/v1/status", token, null, null).code);
        assertEquals(200, http("GET", "/api/v1/status", "x", null, null).code);
        new Auth(app).setAdminToken("  neu ");   // settings screen path, shared with the server
        // The token was saved with spaces around it and still matches "neu", so it is stored
        // trimmed.
        assertEquals(200, http("GET", "/api/v1/status?token=neu", null, null, null).code);

        // Running: start is a no-op. A second server on the busy port logs instead of throwing.
        int port = srv.port;
        srv.start("127.0.0.1", 0);
        assertEquals(port, srv.port);
        // A separate instance on srv's busy port fails to bind, yet keeps the address it was
        // given.
        SimpleWebServer other = new SimpleWebServer(app, DvrServiceConnector.get(app), new RecordingIndex(app));
        other.start("127.0.0.1", port);
        assertFalse(other.running());
        assertEquals("127.0.0.1", other.bindIp);
        srv.stop();
        assertFalse(srv.running());
    }

    @Test public void snapshotsServeJpegsAndStorageCountsAndClearsThumbs() throws Exception {
        // The ids listed are the file names.
        File a = jpeg("snapshot-front-20250101-120000-000.jpg", Color.BLUE);
        File b = jpeg("snapshot-heck-20250101-120100-000.jpg", Color.GREEN);
        JSONArray list = ok("GET", "/api/v1/snapshots", null).arr();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < list.length(); i++) ids.add(list.getJSONObject(i).getString("id"));
        assertEquals(new HashSet<>(Arrays.asList(a.getName(), b.getName())), ids);
        // Any entry will do; its URLs are paths without a query, so the token is appended with
        // "?".
        JSONObject s = list.getJSONObject(0);
        Resp img = http("GET", s.getString("imageUrl") + "?token=" + token, null, null, null);
        assertJpeg(img);
        // Only this one thumbnail is requested, so clear-thumbs below deletes exactly one cached
        // file.
        assertJpeg(http("GET", s.getString("thumbnailUrl") + "?token=" + token, null, null, null));
        Resp dl = http("GET", s.getString("downloadUrl") + "?token=" + token, null, null, null);
        assertJpeg(dl);
        assertTrue(dl.head.contains("Content-Disposition: attachment"));
        assertTrue(ok("PATCH", "/api/v1/snapshots/" + b.getName(), "{\"favorite\":true}").obj().getBoolean("favorite"));

        JSONObject st = ok("GET", "/api/v1/storage", null).obj();
        // snapshotBytes equals the two JPEG files' combined size.
        assertEquals(a.length() + b.length(), st.getLong("snapshotBytes"));
        assertTrue(st.getLong("thumbnailCacheBytes") > 0);
        assertEquals(1, ok("POST", "/api/v1/storage/clear-thumbs", null).obj().getInt("deleted"));
        assertEquals(0, ok("GET", "/api/v1/storage", null).obj().getLong("thumbnailCacheBytes"));

        ok("DELETE", "/api/v1/snapshots/" + a.getName(), null);
        assertFalse(a.exists());
        // After the delete, the image route returns 404.
        assertEquals(404, api("GET", "/api/v1/snapshots/" + a.getName() + "/image", null).code);
    }

    /** Manual events: without a capture snapshot each falls back to the newest photo after 4 s; made 300 ms apart. */
    String[] events(String... cameras) throws Exception {
        // The POSTs block while waiting for a snapshot, so each runs on its own thread and the
        // three overlap instead of taking turns. Each thread writes its id into its own slot.
        String[] ids = new String[cameras.length];
        Thread[] t = new Thread[cameras.length];
        for (int i = 0; i < cameras.length; i++) {
            int k = i;
            t[i] = new Thread(() -> { try { ids[k] = ok("POST", "/api/v1/events", "{\"camera\":\"" + cameras[k] + "\"}").obj().getString("id"); } catch (Exception e) { throw new RuntimeException(e); } });
            t[i].start();
            Thread.sleep(300);
        }
        // join waits up to 15 s per thread. A thread that fails leaves its slot null rather than
        // failing here.
        for (Thread x : t) x.join(15000);
        return ids;
    }

    @Test public void eventsArePatchedProtectedBulkReviewedAndFiltered() throws Exception {
        // Gives the events a photo to fall back to, so each gets a thumbnailUrl.
        jpeg("snapshot-heck-20250101-120000-000.jpg", Color.RED);
        String[] ids = events("Heck", "Front", "Heck");
        String a = ids[0], b = ids[1], c = ids[2];
        JSONArray all = ok("GET", "/api/v1/events", null).arr();
        assertEquals(3, all.length());
        assertTrue(all.getJSONObject(0).getString("thumbnailUrl").contains("/thumbnail"));

        // PATCH returns the updated event, and a body that is not JSON gets 400.
        assertEquals("Hund am Heck", ok("PATCH", "/api/v1/events/" + a, "{\"title\":\"Hund am Heck\",\"reviewed\":true}").obj().getString("title"));
        assertEquals(400, api("PATCH", "/api/v1/events/" + a, "{kaputt").code);
        // A protected event refuses delete with 409.
        assertTrue(ok("POST", "/api/v1/events/" + a + "/protect", "{\"protected\":true}").obj().getBoolean("protected"));
        assertEquals(409, api("DELETE", "/api/v1/events/" + a, null).code);
        // Bulk review takes the ids in the body and reports one result per id.
        JSONObject bulk = ok("POST", "/api/v1/events/bulk?action=review", "{\"ids\":[\"" + b + "\"]}").obj();
        assertTrue(bulk.getJSONArray("results").getJSONObject(0).getBoolean("ok"));
        assertTrue(ok("GET", "/api/v1/events/" + b, null).obj().getBoolean("reviewed"));

        // The filters combine. camera=heck matches "Heck" and search=hund matches the title "Hund
        // am Heck", both case-insensitively. c is a Heck event but not reviewed, so only a is
        // left.
        JSONArray f = ok("GET", "/api/v1/events?camera=heck&reviewed=true&search=hund&limit=5", null).arr();
        assertEquals(1, f.length());
        assertEquals(a, f.getJSONObject(0).getString("id"));
        // a was reviewed by PATCH and b by bulk; c is still unreviewed, hence 2.
        assertEquals(2, ok("GET", "/api/v1/events?reviewed=true", null).arr().length());
        assertEquals(1, ok("GET", "/api/v1/events?limit=1", null).arr().length());
        assertEquals(2, ok("GET", "/api/v1/events/stats", null).obj().getInt("reviewed"));

        ok("DELETE", "/api/v1/events/" + c, null);
        assertEquals(404, api("GET", "/api/v1/events/" + c, null).code);
        assertEquals(2, ok("GET", "/api/v1/events", null).arr().length());
    }

    @Test public void detectionSettingsZonesAndProfiles() throws Exception {
        DetectionEngine de = DetectionEngine.get(app);
        // A requested 10 is answered with 5, the value that gets stored.
        assertEquals(5, ok("PATCH", "/api/v1/detection/settings", "{\"targetFps\":10}").obj().getInt("targetFps"));
        // reloadConfig rereads the saved settings, so the in-memory 2 is replaced by the stored 5.
        de.config().targetFps = 2;
        de.reloadConfig();
        assertEquals(5, de.config().targetFps);
        assertEquals(400, api("PATCH", "/api/v1/detection/settings", "{targetFps:").code);

        // A zone given only name, type and a three-point polygon is accepted and gets an id.
        String id = ok("POST", "/api/v1/detection/zones", "{\"name\":\"Einfahrt\",\"type\":\"include\",\"polygon\":[[0,0],[1,0],[1,1]]}").obj().getString("id");
        assertTrue(ok("GET", "/api/v1/detection/zones", null).text().contains(id));
        ok("DELETE", "/api/v1/detection/zones/" + id, null);
        assertFalse(ok("GET", "/api/v1/detection/zones", null).text().contains(id));
        // Deleting a zone that no longer exists gives 404.
        assertEquals(404, api("DELETE", "/api/v1/detection/zones/" + id, null).code);

        assertTrue(ok("GET", "/api/v1/detection/profiles", null).text().contains("\"eco\""));
        // Applying eco returns the resulting config, with targetFps set to 1.
        JSONObject cfg = ok("POST", "/api/v1/detection/profiles/eco", null).obj();
        assertEquals("eco", cfg.getString("profile"));
        assertEquals(1, cfg.getInt("targetFps"));
        assertTrue(de.running());
        // Detection ran before this call, and stop reports its service as no longer running.
        assertFalse(ok("POST", "/api/v1/detection/stop", null).obj().getBoolean("serviceRunning"));
    }

    @Test public void telegramAndCameraSettingsReachTheirUsers() throws Exception {
        // Local HTTP server built with the bot token and chat id; its URL is passed as apiUrl so
        // messages go there.
        TelegramStandIn tg = new TelegramStandIn("123:geheim", "4711");
        String url = tg.start();
        try {
            // The token is sent with spaces around it, and the reply must not echo it.
            JSONObject t = ok("PUT", "/api/v1/telegram", "{\"token\":\" 123:geheim \",\"chatId\":\"4711\",\"apiUrl\":\"" + url + "\"}").obj();
            assertFalse(t.toString().contains("geheim"));
            assertEquals("4711", ok("GET", "/api/v1/telegram", null).obj().getString("chatId"));
            assertTrue(ok("POST", "/api/v1/telegram/test", null).obj().getBoolean("ok"));
            // The test message must reach the local server with the saved chat id within 5 s.
            assertEquals("4711", tg.await("sendMessage", 5000).chatId);
        } finally { tg.stop(); }

        ok("PUT", "/api/v1/cameras/1", "{\"label\":\"Heck\"}");   // a label alone leaves the camera's own transform
        CameraConfig cc = new CameraConfig(app);
        assertEquals("Heck", cc.label(1));
        assertFalse(app.getSharedPreferences("camera-config", 0).contains("ch1rot"));
        ok("PUT", "/api/v1/cameras/1", "{\"mirrorH\":true,\"rotation\":180}");
        // Only the given fields change; mirrorV stays false.
        assertTrue(cc.mirrorH(1) && !cc.mirrorV(1));
        assertEquals(180, cc.rotation(1));
        // Entry 1 of the camera list is camera 1.
        assertEquals(180, ok("GET", "/api/v1/cameras", null).arr().getJSONObject(1).getInt("rotation"));
        // There is no camera 7, so 404.
        assertEquals(404, api("PUT", "/api/v1/cameras/7", "{}").code);
        // ms=60000 holds the cameras, which CamYield.held confirms; DELETE releases the hold.
        assertTrue(ok("POST", "/api/v1/cameras/yield?ms=60000", null).obj().getBoolean("held") && CamYield.held());
        assertFalse(ok("DELETE", "/api/v1/cameras/yield", null).obj().getBoolean("held"));
    }

    // The URL names the camera the engine runs (quad while the 24/7 recording holds it), else front.
    @Test public void rtspUrlNamesTheCameraTheEngineRuns() throws Exception {
        assertTrue(ok("GET", "/api/v1/rtsp", null).obj().getString("url").endsWith("/camera/front"));
        // Acquiring QUAD for recording makes the engine run quad, so the URL follows it.
        CamperDvrEngine.get(app, DvrServiceConnector.get(app)).acquire(CameraDefinition.QUAD, "recording", false);
        assertTrue(ok("GET", "/api/v1/rtsp", null).obj().getString("url").endsWith("/camera/quad"));
    }

    @Test public void mp4RecordingIsServedWithByteRanges() throws Exception {
        // The file name dates it, and bytes 0 to 4999 hold (byte) i, so any range can be checked
        // against data.
        File mp4 = new File(RecPaths.encoderDir(app), "front-20250101-120000.mp4");
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        Files.write(mp4.toPath(), data);
        JSONArray recs = ok("GET", "/api/v1/recordings", null).arr();
        String id = null;
        // The recording's id is found by its file name.
        for (int i = 0; i < recs.length(); i++) if (recs.getJSONObject(i).getString("name").equals(mp4.getName())) id = recs.getJSONObject(i).getString("id");
        // The range bytes=100-199 is inclusive, which is 100 bytes, and gets 206 with
        // Content-Range start-end/total.
        Resp r = http("GET", "/api/v1/recordings/" + id + "/video?token=" + token, null, null, "Range: bytes=100-199\r\n");
        assertEquals(206, r.code);
        assertTrue(r.head.contains("Content-Range: bytes 100-199/5000"));
        assertArrayEquals(Arrays.copyOfRange(data, 100, 200), r.body);
        // Without a Range header the whole 5000 bytes come back.
        assertEquals(5000, http("GET", "/api/v1/recordings/" + id + "/video?token=" + token, null, null, null).body.length);
        // A start at 6000 lies past the 5000-byte end, so the range is unsatisfiable.
        assertEquals(416, http("GET", "/api/v1/recordings/" + id + "/video?token=" + token, null, null, "Range: bytes=6000-\r\n").code);
        assertTrue(ok("POST", "/api/v1/recordings/" + id + "/protect", "{\"protected\":true}").obj().getBoolean("protected"));
    }

    // ---- MPEG-TS made here: PAT, PMT (video 0x100 H.264, audio 0x101 AAC), video and audio packets ----

    static final int PMT = 0x1000, VIDEO = 0x100, AUDIO = 0x101;
    /**
     * Continuity counter for each of the 8192 possible 13-bit PIDs; packet uses its PID's count
     * mod 16 and then increments it.
     */
    final int[] cc = new int[0x2000];

    /**
     * Builds one 188-byte TS packet. Byte 0 is the 0x47 sync byte, byte 1 holds the PUSI flag and
     * the PID's high 5 bits, and byte 2 the low 8 bits. Byte 3 is payload-only control 0x10 plus
     * the counter. The payload starts at offset 4 and the remainder stays 0xFF. A payload over 184
     * bytes would not fit.
     */
    byte[] packet(int pid, boolean pusi, byte[] payload) {
        byte[] p = new byte[188];
        Arrays.fill(p, (byte) 0xFF);
        p[0] = 0x47; p[1] = (byte) ((pusi ? 0x40 : 0) | (pid >> 8)); p[2] = (byte) pid; p[3] = (byte) (0x10 | (cc[pid]++ & 15));
        System.arraycopy(payload, 0, p, 4, payload.length);
        return p;
    }

    /**
     * Turns section bytes, from table id to the last byte before the CRC, into a packet payload.
     * It adds a leading pointer field 0 and appends the CRC from VideoOnlyTsFilter.crc.
     */
    byte[] section(int... b) {
        byte[] s = new byte[b.length];
        for (int i = 0; i < b.length; i++) s[i] = (byte) b[i];
        int crc = VideoOnlyTsFilter.crc(s);
        byte[] out = new byte[s.length + 5];
        System.arraycopy(s, 0, out, 1, s.length);   // out[0] = pointer field 0
        // Big-endian: i = 0 stores bits 31-24 and i = 3 stores bits 7-0.
        for (int i = 0; i < 4; i++) out[s.length + 1 + i] = (byte) (crc >> (24 - 8 * i));
        return out;
    }

    File makeTs(String name, int groups) throws Exception {
        DVR_DIR.mkdirs();   // the head unit's USB recording folder; this test host runs as root
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // PAT with section length 13, mapping program 1 to the PMT PID 0x1000 (0xE0 | 0x10, then
        // 0x00).
        o.write(packet(0, true, section(0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE0 | (PMT >> 8), PMT & 255)));
        // PMT for program 1 with PCR on 0x100 and two streams, 0x1B on VIDEO and 0x0F on AUDIO.
        // The section length of 23 covers 9 fixed bytes, two 5-byte entries and the CRC.
        o.write(packet(PMT, true, section(0x02, 0xB0, 23, 0, 1, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0,
                0x1B, 0xE1, 0x00, 0xF0, 0, 0x0F, 0xE1, 0x01, 0xF0, 0)));
        // key holds a PES header and then SPS, PPS and an IDR slice as Annex B units; delta holds
        // one non-IDR slice.
        byte[] key = {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, 0, 0, 0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1F, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84};
        byte[] delta = {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, 0, 0, 0, 0, 0, 1, 0x41, (byte) 0x9A};
        // Each group adds a key, an audio and a delta packet, so four groups give 8 video PES
        // starts and 4 each of SPS, PPS and IDR.
        for (int i = 0; i < groups; i++) {
            o.write(packet(VIDEO, true, key));
            o.write(packet(AUDIO, true, new byte[]{0, 0, 1, (byte) 0xC0}));
            o.write(packet(VIDEO, true, delta));
        }
        tsFile = new File(DVR_DIR, name);
        Files.write(tsFile.toPath(), o.toByteArray());
        return tsFile;
    }

    /**
     * The 13-bit PID from bytes 1-2 of the packet at off.
     */
    static int pid(byte[] a, int off) { return ((a[off + 1] & 0x1F) << 8) | (a[off + 2] & 0xFF); }

    @Test public void tsRecordingIsAnalyzedAndLiveTsCarriesOnlyVideo() throws Exception {
        File ts = makeTs("temp_main_webtest-" + System.nanoTime() + ".ts", 4);
        TsAnalyzer t = TsAnalyzer.analyze(ts, Long.MAX_VALUE);
        assertEquals(1, t.patCount);
        assertEquals(1, t.pmtCount);
        assertEquals(0, t.patCrcErrors + t.pmtCrcErrors);

        JSONArray recs = ok("GET", "/api/v1/recordings", null).arr();
        String id = null;
        for (int i = 0; i < recs.length(); i++) if (recs.getJSONObject(i).getString("name").equals(ts.getName())) id = recs.getJSONObject(i).getString("id");
        JSONObject an = ok("GET", "/api/v1/recordings/" + id + "/analyze", null).obj();
        assertEquals(PMT, an.getInt("pmtPid"));
        assertEquals(VIDEO, an.getInt("videoPid"));
        assertEquals("[" + AUDIO + "]", an.getString("audioPids"));
        JSONArray pids = an.getJSONArray("pids");
        // PAT, PMT, video and audio, four PIDs; entry 1 is the video PID.
        assertEquals(4, pids.length());
        JSONObject v = pids.getJSONObject(1);
        assertEquals(VIDEO, v.getInt("pid"));
        assertEquals(4, v.getInt("sps"));
        assertEquals(4, v.getInt("pps"));
        assertEquals(4, v.getInt("idr"));
        // Both key and delta packets start a PES, so 4 groups give 8.
        assertEquals(8, v.getInt("pes"));

        // live.ts: PAT + rewritten PMT up front, then the file's PAT, PMT and 8 video packets.
        try (Socket s = new Socket("127.0.0.1", srv.port)) {
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            // A bare request with the token in the query. The stream stays open, so exactly 12
            // packets are read rather than waiting for the end.
            out.write(("GET /api/v1/live.ts?token=" + token + " HTTP/1.1\r\n\r\n").getBytes());
            InputStream in = s.getInputStream();
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            while (!h.toString("ISO-8859-1").endsWith("\r\n\r\n")) h.write(in.read());
            assertTrue(h.toString(), h.toString().contains("200") && h.toString().contains("video/mp2t"));
            byte[] body = new byte[12 * 188];
            // read can return fewer bytes than asked, so the loop fills the buffer.
            for (int n = 0; n < body.length; ) n += in.read(body, n, body.length - n);
            int[] want = {0, PMT, 0, PMT, VIDEO, VIDEO, VIDEO, VIDEO, VIDEO, VIDEO, VIDEO, VIDEO};
            for (int i = 0; i < want.length; i++) {
                assertEquals(0x47, body[i * 188] & 0xFF);
                assertEquals("packet " + i, want[i], pid(body, i * 188));
            }
            // The rewritten PMT lists the video stream only: section length 18, one H.264 entry.
            assertEquals(18, body[188 + 7] & 0xFF);
            // Byte 17 is the first stream's type, after the 9 fixed PMT bytes that start at byte
            // 8.
            assertEquals(0x1B, body[188 + 17] & 0xFF);
        }
    }

    // HEVC (stream type 0x24) with its PCR on a PID of its own: the analyzer reads the NAL type
    // from bits 1-6, the video-only filter keeps the stream type and passes the PCR packets.
    @Test public void hevcKeepsNalTypesStreamTypeAndPcr() {
        byte[] pat = packet(0, true, section(0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE0 | (PMT >> 8), PMT & 255));
        // PMT with PCR PID 0x102 and one stream of type 0x24 on VIDEO; its section length of 18
        // fits a single entry.
        byte[] pmt = packet(PMT, true, section(0x02, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 0x02, 0xF0, 0, 0x24, 0xE1, 0x00, 0xF0, 0));
        byte[] pcr = new byte[188];
        Arrays.fill(pcr, (byte) 0xFF);
        // PCR packet on PID 0x102. 0x20 marks an adaptation field only, 183 fills the packet, 0x10
        // sets the PCR flag, and the six PCR bytes are zeroed.
        pcr[0] = 0x47; pcr[1] = 0x01; pcr[2] = 0x02; pcr[3] = 0x20; pcr[4] = (byte) 183; pcr[5] = 0x10;
        for (int i = 6; i < 12; i++) pcr[i] = 0;
        // PES header, then VPS, SPS, PPS and an IDR_W_RADL slice.
        byte[] video = packet(VIDEO, true, new byte[]{0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, 0, 0,
                0, 0, 0, 1, 0x40, 1, 0, 0, 0, 1, 0x42, 1, 0, 0, 0, 1, 0x44, 1, 0, 0, 0, 1, 0x26, 1, (byte) 0xAF});
        TsAnalyzer t = new TsAnalyzer();
        // Each packet is fed whole, starting at offset 0.
        for (byte[] p : new byte[][]{pat, pmt, pcr, video}) t.accept(p, 0);
        TsAnalyzer.PidStats v = t.pids.get(VIDEO);
        // An HEVC NAL type is (byte >> 1) & 0x3F. That makes 0x42 type 33 (SPS), 0x44 type 34
        // (PPS) and 0x26 type 19 (IDR_W_RADL). The VPS 0x40 (type 32) counts as none of these.
        assertEquals(1, v.sps);
        assertEquals(1, v.pps);
        assertEquals(1, v.idr);
        VideoOnlyTsFilter f = new VideoOnlyTsFilter();
        // The PAT goes through first, as in a stream, before the PMT.
        f.filter(pat);
        byte[] out = f.filter(pmt);
        // In the output, byte 17 is the stream type, and bytes 13-14, read by pid(out, 12), hold
        // the PCR PID.
        assertEquals(0x24, out[17] & 0xFF);
        assertEquals(0x102, pid(out, 12));
        // A non-null result means the PCR packet is passed through.
        assertTrue(f.filter(pcr) != null);
    }
}
