/*
 * Tests `DvrGlCaptureController` under Robolectric along four paths. First, start is refused while
 * `CamYield` holds the cameras or when no AVC encoder exists. Second, preview runs through
 * `DvrStandIn` into snapshots and detection frames. Third, the codec report text and the switching
 * of the WebRTC hooks on `EncodedFrameDistributor` are checked. Fourth, the `Output` encoder sink
 * is fed hand-built H.264 buffers and checked for segment files. `EncodedFrameDistributor` is a
 * static singleton outside `TestSupport`'s list, so `tearDown` restores its `DEDICATED` flag and
 * clears its cached codec config by hand. `waitFor` polls a condition while moving Robolectric's
 * clock.
 */
package de.garsarix.camperdvr.capture;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.garsarix.camperdvr.CamYield;
import de.garsarix.camperdvr.TestSupport;
import de.garsarix.camperdvr.common.CameraDefinition;
import de.garsarix.camperdvr.detection.DetectionEngine;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.stream.EncodedFrame;
import de.garsarix.camperdvr.stream.EncodedFrameConsumer;
import de.garsarix.camperdvr.stream.EncodedFrameDistributor;
import de.garsarix.camperdvr.stubs.DvrStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DvrGlCaptureControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Any `CamYield` hold left by an earlier test is released so starts are not refused.
     */
    @Before public void setUp() { TestSupport.reset(); CamYield.release(); }
    /**
     * Clearing the codec config stops the SPS/PPS fed by the encoder test from reaching other
     * tests through the shared distributor.
     */
    @After public void tearDown() { CamYield.release(); EncodedFrameDistributor.DEDICATED = false; EncodedFrameDistributor.get().resetCodecConfig(); }

    // Delayed messages of background loopers follow Robolectric's clock, so it is moved along.
    private static void waitFor(BooleanSupplier c) throws InterruptedException { long end = System.currentTimeMillis() + 5000; while (!c.getAsBoolean() && System.currentTimeMillis() < end) { Thread.sleep(20); ShadowSystemClock.advanceBy(Duration.ofMillis(20)); } assertTrue(c.getAsBoolean()); }

    // Refused while yielded; recording with no AVC encoder (none here) ends in ERROR with the reason.
    @Test public void startIsRefusedWhileCamerasAreYieldedOrWithoutEncoder() throws Exception {
        // Holds the cameras for 60 s, well past the test. The refusal is synchronous, so `ERROR`
        // is checked without waiting.
        CamYield.hold(60_000);
        DvrGlCaptureController c = new DvrGlCaptureController(app, DvrServiceConnector.get(app));
        c.startRecordingPreview(CameraDefinition.QUAD, null, 1280, 720);
        assertEquals(DvrGlCaptureController.State.ERROR, c.state);
        assertTrue(c.lastError.contains("CamYield"));
        // Stopping from `ERROR` goes to `STOPPED`.
        c.stop();
        assertEquals(DvrGlCaptureController.State.STOPPED, c.state);
        CamYield.release();
        // After the release, start goes on in the background, so the encoder failure is awaited.
        c.startRecordingPreview(CameraDefinition.QUAD, null, 1280, 720);
        waitFor(() -> c.state == DvrGlCaptureController.State.ERROR);
        assertTrue(c.lastError, c.lastError.contains("Encoder"));
        // The status text must contain no double quote even with the error reason in it.
        assertFalse(c.status().contains("\""));
    }

    // Preview needs no encoder: quad starts channels 0-3 on their own SurfaceTextures (the stand-in
    // draws one frame into each), a snapshot of the zoomed quadrant and detection frames follow;
    // a restart stops the old channels first, a single camera starts only its channel.
    @Test public void previewRunsChannelsIntoSnapshotAndDetection() throws Exception {
        // Binds `DvrServiceConnector` to a `DvrStandIn` that records the preview channels started
        // and stopped.
        DvrStandIn dvr = TestSupport.bindDvr();
        // Detection is enabled before `start` so the engine takes the preview's frames.
        DetectionEngine de = DetectionEngine.get(app); de.config().enabled = true; de.start();
        DvrGlCaptureController c = new DvrGlCaptureController(app, DvrServiceConnector.get(app));
        // The display `Surface` is backed by a `SurfaceTexture` with texture name 0.
        Surface display = new Surface(new SurfaceTexture(0));
        c.startPreview(CameraDefinition.QUAD, display, 800, 480);
        waitFor(() -> c.state == DvrGlCaptureController.State.RUNNING);
        // `previews` lists the started channels in start order; quad starts 0 to 3.
        assertEquals(Arrays.asList(0, 1, 2, 3), dvr.previews);
        assertTrue(c.firstFrameMs >= 0);
        // With zoom 2 the snapshot covers one quadrant, and its file name carries "links", the
        // camera that later starts alone as channel 2.
        c.setDisplayZoom(2); c.requestSnapshot();
        waitFor(() -> c.lastSnapshotPath.endsWith(".jpg"));
        File snap = new File(c.lastSnapshotPath);
        assertEquals(new File(app.getExternalFilesDir(null), "snapshots"), snap.getParentFile());
        // Name pattern: "snapshot-links-", date in 8 digits, time in 6, milliseconds in 3, then
        // ".jpg".
        assertTrue(snap.getName(), snap.getName().matches("snapshot-links-\\d{8}-\\d{6}-\\d{3}\\.jpg"));
        byte[] jpg = Files.readAllBytes(snap.toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertTrue(jpg.length > 2 && (jpg[0] & 255) == 0xFF && (jpg[1] & 255) == 0xD8);
        waitFor(() -> de.lastResult() != null && "Rechts".equals(de.lastResult().camera));   // each channel analysed in turn, named
        de.stop();
        // Switching to the single LINKS camera while quad is running.
        c.startPreview(CameraDefinition.LINKS, display, 800, 480);
        // Five previews in all: the four quad channels plus the new one.
        waitFor(() -> dvr.previews.size() == 5);
        // All four quad channels are stopped before the new channel is added to `previews`.
        assertEquals(Arrays.asList(0, 1, 2, 3), dvr.stopped);
        assertEquals(Integer.valueOf(2), dvr.previews.get(4));
        c.stop();
        waitFor(() -> c.state == DvrGlCaptureController.State.STOPPED);
        // `stop` adds channel 2, the only one still running.
        assertEquals(Arrays.asList(0, 1, 2, 3, 2), dvr.stopped);
    }

    @Test public void codecReportListsAvcEncodersOrSaysThereIsNone() {
        // Robolectric's default codec list has no AVC encoder.
        assertTrue(DvrGlCaptureController.codecReport().startsWith("Kein AVC-Encoder"));
        ShadowMediaCodecList.reset();   // MediaCodecList caches the list it read
        MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        // The capabilities describe an AVC encoder that accepts Surface input and lists no profile
        // levels.
        MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f).setIsEncoder(true)
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.avc.encoder").setIsEncoder(true).setIsHardwareAccelerated(true).setCapabilities(caps).build());
        String r = DvrGlCaptureController.codecReport();
        // The report counts the encoders, marks this one as hardware and names its colour format
        // "Surface".
        assertTrue(r, r.startsWith("1 AVC-Encoder"));
        assertTrue(r, r.contains("c2.vendor.avc.encoder [Hardware]"));
        assertTrue(r, r.contains("Farbformate: Surface"));
    }

    @Test public void webrtcEncoderSwitchSetsAndClearsTheHubHooks() {
        DvrGlCaptureController c = new DvrGlCaptureController(app, DvrServiceConnector.get(app));
        // Enabling installs both the keyframe and the bitrate hook on
        // `EncodedFrameDistributor.WEBRTC`; disabling nulls both.
        c.enableWebrtcEncoder(true);
        assertTrue(EncodedFrameDistributor.WEBRTC.onKeyframeRequest != null && EncodedFrameDistributor.WEBRTC.onBitrateRequest != null);
        c.enableWebrtcEncoder(false);
        assertNull(EncodedFrameDistributor.WEBRTC.onKeyframeRequest);
        assertNull(EncodedFrameDistributor.WEBRTC.onBitrateRequest);
    }

    /**
     * Builds an Annex B unit: start code 00 00 00 01, the header byte `type`, then filler up to
     * `len` bytes after the start code. For example `nal(0x67, 12)` is 16 bytes with 0x67 at index
     * 4.
     */
    private static byte[] nal(int type, int len) { byte[] b = new byte[4 + len]; b[3] = 1; b[4] = (byte) type; for (int i = 5; i < b.length; i++) b[i] = (byte) (i * 7 + type); return b; }
    private static MediaCodec.BufferInfo info(int off, int size, long pts, int flags) { MediaCodec.BufferInfo i = new MediaCodec.BufferInfo(); i.set(off, size, pts, flags); return i; }
    private static void feed(DvrGlCaptureController.Output o, byte[] data, long pts, int flags) throws Exception {
        // Three filler bytes before and two after the payload, with offset 3 and size
        // `data.length`. `Output` must copy exactly that range, or the filler shows up in
        // published frames or files.
        ByteBuffer b = ByteBuffer.allocate(data.length + 5); b.put(new byte[]{9, 9, 9}).put(data).put(new byte[]{9, 9});   // like a codec buffer: payload at an offset
        o.onOutput(b, info(3, data.length, pts, flags));
    }

    // The encoder-output path with made H.264 buffers. Robolectric's MediaMuxer shadow writes the
    // samples as they come (no MP4 boxes), so the files are checked for names, segmenting and samples.
    @Test public void encoderOutputIsPublishedAndWrittenInFiveMinuteSegments() throws Exception {
        List<EncodedFrame> got = new ArrayList<>();
        EncodedFrameConsumer sink = got::add;
        EncodedFrameDistributor hub = EncodedFrameDistributor.get(); hub.add(sink);
        File dir = Files.createTempDirectory("enc").toFile();
        // Channel -1 and prefix "quad"; every published frame carries that channel, and file names
        // start with the prefix.
        DvrGlCaptureController.Output o = new DvrGlCaptureController.Output(hub, -1, dir, "quad");
        // SPS and PPS go in one buffer, the way an encoder delivers codec config.
        ByteArrayOutputStream cfg = new ByteArrayOutputStream(); byte[] sps = nal(0x67, 12), pps = nal(0x68, 4); cfg.write(sps); cfg.write(pps);
        byte[] p0 = nal(0x41, 300), k1 = nal(0x65, 900), p1 = nal(0x41, 200), k2 = nal(0x65, 800), p2 = nal(0x41, 100);
        // Five minutes in presentation-time units: 5 × 60 × 1,000,000 = 300,000,000.
        long min5 = 5 * 60 * 1_000_000L;
        feed(o, p0, 10_000, 0);                                      // before SPS/PPS: published, not written
        feed(o, cfg.toByteArray(), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        feed(o, k1, 66_000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        feed(o, p1, 132_000, 0);
        feed(o, k2, 66_000 + min5 - 1, MediaCodec.BUFFER_FLAG_KEY_FRAME);  // key frame, segment not yet 5 min old
        feed(o, k2, 66_000 + min5, MediaCodec.BUFFER_FLAG_KEY_FRAME);      // 5 min: new file
        feed(o, p2, 132_000 + min5, 0);
        o.close();
        hub.remove(sink);

        // All 7 buffers are published, including the P-frame before the config and the config
        // itself.
        assertEquals(7, got.size());
        assertTrue(got.get(1).codecConfig && !got.get(1).keyFrame);
        assertTrue(got.get(2).keyFrame && !got.get(2).codecConfig && !got.get(3).keyFrame);
        assertArrayEquals(k1, got.get(2).data);
        // Width and height are always 1280×720 even though the test never passes a size to
        // `Output`.
        for (EncodedFrame f : got) { assertEquals(-1, f.channel); assertEquals(1280, f.width); assertEquals(720, f.height); }
        // The distributor keeps SPS and PPS without their 4-byte start code.
        assertArrayEquals(Arrays.copyOfRange(sps, 4, sps.length), hub.sps);
        assertArrayEquals(Arrays.copyOfRange(pps, 4, pps.length), hub.pps);

        String[] names = dir.list(); Arrays.sort(names);
        assertEquals(2, names.length);
        for (String n : names) assertTrue(n, n.matches("quad-\\d{8}-\\d{6}\\.mp4"));
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US);
        // Characters 5 to 19 of each name are the "yyyyMMdd-HHmmss" stamp after "quad-". Their gap
        // is about 300 s although the test runs in far less, so the second name follows the
        // presentation-time offset.
        long gap = fmt.parse(names[1].substring(5, 20)).getTime() - fmt.parse(names[0].substring(5, 20)).getTime();
        assertTrue("gap " + gap, gap >= 299_000 && gap <= 301_000);
        // The first file holds k1, p1 and the first k2; the second holds the repeated k2 and p2.
        // Neither p0 nor the config buffer is written.
        ByteArrayOutputStream first = new ByteArrayOutputStream(); first.write(k1); first.write(p1); first.write(k2);
        ByteArrayOutputStream second = new ByteArrayOutputStream(); second.write(k2); second.write(p2);
        assertArrayEquals(first.toByteArray(), Files.readAllBytes(new File(dir, names[0]).toPath()));
        assertArrayEquals(second.toByteArray(), Files.readAllBytes(new File(dir, names[1]).toPath()));
        // Bytes written: (904 + 204 + 804) + (804 + 104) = 2820.
        assertEquals(first.size() + second.size(), o.bytes);
        // Duration runs from p0's time although p0 was not written: (300,132,000 − 10,000) / 1000
        // = 300,122 ms.
        assertEquals((132_000 + min5 - 10_000) / 1000, o.recordMs());
    }
}
