/*
 * Serves live camera video to browsers over WebRTC by passing through H.264 frames that were
 * already encoded elsewhere, rather than encoding pixels. A caller first creates a session for a
 * camera and then posts the browser's SDP offer. The session claims the camera, builds a peer
 * connection fed by a placeholder capturer whose blank frames only pace the library's encoder, and
 * returns the answer once ICE gathering ends. ExternalH264Encoder replaces each paced frame with
 * the newest frame taken from the WebRTC EncodedFrameDistributor, rewritten to Annex B. Sessions
 * are closed on request, when an offer fails, or when ICE fails or stays disconnected.
 */
package de.garsarix.camperdvr.webrtc;

import android.content.Context;

import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.common.CameraDefinition;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.stream.DirectCaptureSessionManager;
import de.garsarix.camperdvr.stream.EncodedFrame;
import de.garsarix.camperdvr.stream.EncodedFrameConsumer;
import de.garsarix.camperdvr.stream.EncodedFrameDistributor;
import de.garsarix.camperdvr.stream.H264NalParser;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.webrtc.CapturerObserver;
import org.webrtc.DataChannel;
import org.webrtc.EncodedImage;
import org.webrtc.IceCandidate;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoEncoder;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public final class WebRtcLiveManager {
  /**
   * Process-wide instance; get creates it once with the application context.
   */
  private static WebRtcLiveManager instance;
  private final Context ctx;
  private final DvrServiceConnector dvr;
  /**
   * Sessions keyed by a random UUID string; clients is reset to this map's size after every create
   * and close.
   */
  private final ConcurrentHashMap<String, Sess> sessions = new ConcurrentHashMap<String, Sess>();
  private PeerConnectionFactory factory;
  public volatile int clients = 0;

  private WebRtcLiveManager(Context c, DvrServiceConnector d) {
    ctx = c;
    dvr = d;
    init();
  }

  public static synchronized WebRtcLiveManager get(Context c, DvrServiceConnector d) {
    // Only the first call's context and connector are used; arguments of later calls are ignored.
    if (instance == null) instance = new WebRtcLiveManager(c.getApplicationContext(), d);
    return instance;
  }

  private void init() {
    PeerConnectionFactory.initialize(
        PeerConnectionFactory.InitializationOptions.builder(ctx)
            .setFieldTrials("WebRTC-H264HighProfile/Enabled/")
            .createInitializationOptions());
    // The encoder factory routes every H264 encoder the library asks for to ExternalH264Encoder,
    // so frames reach the browser without being re-encoded on the device.
    factory = PeerConnectionFactory.builder().setVideoEncoderFactory(new ExternalH264EncoderFactory()).createPeerConnectionFactory();
  }

  /**
   * Matches case-insensitively: "quad", or a live camera's slug, or its channel number as text
   * (e.g. "2" matches the camera whose channel is 2). Null or unmatched input gives null.
   */
  private CameraDefinition camera(String s) {
    if (s == null) return null;
    s = s.toLowerCase(Locale.US);
    if ("quad".equals(s)) return CameraDefinition.QUAD;
    for (CameraDefinition d : CameraDefinition.LIVE)
      if (d.slug.equals(s) || ("" + d.channel).equals(s)) return d;
    return null;
  }

  public void close(String id) {
    // Removing an unknown or already closed id does nothing, so repeated closes are harmless.
    Sess s = sessions.remove(id);
    if (s != null) s.close();
    clients = sessions.size();
  }

  /**
   * Only registers the session; the camera is not claimed until offer runs.
   */
  public String create(String c) {
    CameraDefinition cam = camera(c);
    if (cam == null) cam = CameraDefinition.FRONT;
    String id = UUID.randomUUID().toString();
    sessions.put(id, new Sess(id, cam));
    clients = sessions.size();
    return id;
  }

  /**
   * Any failure inside the offer closes the session, so a failed offer also uses up its id; the
   * original exception is rethrown.
   */
  public String offer(String id, String sdp) throws Exception {
    Sess s = sessions.get(id);
    if (s == null) throw new IllegalArgumentException("no session");
    try {
      return s.offer(sdp);
    } catch (Exception e) {
      AppLog.i("webrtc offer failed session=" + id + " err=" + e);
      close(id);
      throw e;
    }
  }

  public String state(String id) {
    Sess s = sessions.get(id);
    // An unknown id yields an empty JSON object rather than an error.
    if (s == null) return "{}";
    return s.stateJson();
  }

  public String statusJson() {
    // Encoder counters are static, so they cover all sessions together.
    return "{\"clients\":" + clients + ",\"sessions\":" + sessions.size() + ",\"encoder\":" + ExternalH264Encoder.statsJson() + "}";
  }

  private final class Sess implements PeerConnection.Observer {
    final String id;
    final CameraDefinition cam;
    PeerConnection pc;
    VideoSource source;
    DummyCapturer capturer;
    /**
     * Set only after the camera claim succeeds; close gives the claim back only when this is true.
     */
    volatile boolean claimed;
    /**
     * Written by the peer connection's callback thread and read by auto-close threads, hence
     * volatile.
     */
    volatile PeerConnection.IceConnectionState lastIce;
    long start = System.currentTimeMillis();

    Sess(String i, CameraDefinition c) {
      id = i;
      cam = c;
    }

    /**
     * Each teardown step is isolated so one failure cannot skip the rest; the WebRTC camera use is
     * given back at the end if this session claimed it, so other sessions keep theirs.
     */
    void close() {
      try {
        if (capturer != null) capturer.stopCapture();
      } catch (Exception ignored) {
      }
      try {
        if (source != null) source.dispose();
      } catch (Exception ignored) {
      }
      try {
        if (pc != null) {
          pc.close();
          pc.dispose();
        }
      } catch (Exception ignored) {
      }
      if (claimed) DirectCaptureSessionManager.get(ctx, dvr).stopWebRtcNow();
    }

    String offer(String sdp) throws Exception {
      // Claims the camera for WebRTC first; if that is refused, nothing has been created yet, and
      // the caller's close gives back no claim.
      if (!DirectCaptureSessionManager.get(ctx, dvr).startWebRtc(cam)) throw new RuntimeException("camera busy");
      claimed = true;
      // Waits up to 3 s for SPS, PPS and a keyframe so the first frames sent can be decoded; after
      // the timeout it carries on regardless.
      waitCodecReady(3000);
      // No ICE servers are configured, so no STUN or TURN candidates are gathered.
      PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>());
      cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
      pc = factory.createPeerConnection(cfg, this);
      source = factory.createVideoSource(false);
      capturer = new DummyCapturer();
      // No SurfaceTextureHelper is needed because DummyCapturer builds its frames in memory.
      capturer.initialize(null, ctx, source.getCapturerObserver());
      // DummyCapturer ignores these values; its frames and the encoder's output are fixed at
      // 1280x720.
      capturer.startCapture(1280, 720, 15);
      VideoTrack track = factory.createVideoTrack("camper-video", source);
      RtpSender sender = pc.addTrack(track, Collections.singletonList("camper"));
      SetSdpObserver srd = new SetSdpObserver();
      // The order remote offer, create answer, set local answer is required; each step blocks on a
      // latch of at most 5 s and throws on a reported failure.
      pc.setRemoteDescription(srd, new SessionDescription(SessionDescription.Type.OFFER, sdp));
      srd.await();
      CreateSdpObserver cso = new CreateSdpObserver();
      pc.createAnswer(cso, new MediaConstraints());
      SessionDescription answer = cso.await();
      SetSdpObserver sl = new SetSdpObserver();
      pc.setLocalDescription(sl, answer);
      sl.await();
      try {
        // Minimum, start and maximum of 2, 4 and 5 Mbit/s; failures are ignored so the offer still
        // succeeds.
        pc.setBitrate(2000000, 4000000, 5000000);
      } catch (Throwable ignored) {
      }
      if (sender != null) {
        try {
          // Caps every encoding at 2 to 5 Mbit/s; the resulting allocations reach
          // setRateAllocation, which forwards them to the producer.
          RtpParameters p = sender.getParameters();
          if (p != null && p.encodings != null && !p.encodings.isEmpty()) {
            for (RtpParameters.Encoding e : p.encodings) {
              e.maxBitrateBps = 5000000;
              e.minBitrateBps = 2000000;
            }
            sender.setParameters(p);
          }
        } catch (Throwable ignored) {
        }
      }
      // Candidates are never sent separately (onIceCandidate is empty), so the answer must carry
      // them; this waits up to 2.5 s for gathering to complete.
      waitIce();
      // Read again after gathering, because the local description then includes the gathered
      // candidates.
      return pc.getLocalDescription().description;
    }

    void waitCodecReady(long ms) {
      long end = System.currentTimeMillis() + ms;
      EncodedFrameDistributor d = EncodedFrameDistributor.getWebrtc();
      // Polls every 50 ms until the distributor holds SPS, PPS and at least one keyframe.
      while (System.currentTimeMillis() < end && (d.sps == null || d.pps == null || d.keyFrames <= 0)) {
        try {
          Thread.sleep(50);
        } catch (Exception ignored) {
        }
      }
    }

    void waitIce() {
      long end = System.currentTimeMillis() + 2500;
      while (System.currentTimeMillis() < end) {
        PeerConnection p = pc;
        if (p == null || p.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) break;
        try {
          Thread.sleep(50);
        } catch (Exception ignored) {
        }
      }
    }

    /**
     * With a zero delay it closes at once. With a delay it rechecks lastIce after sleeping and
     * keeps the session if ICE recovered: DISCONNECTED at t, CONNECTED at t+2 s, so the check at
     * t+6 s returns.
     */
    private void autoClose(long delayMs) {
      new Thread(
              () -> {
                if (delayMs > 0) {
                  try {
                    Thread.sleep(delayMs);
                  } catch (Exception ignored) {
                  }
                }
                if (delayMs > 0 && lastIce != PeerConnection.IceConnectionState.DISCONNECTED && lastIce != PeerConnection.IceConnectionState.FAILED && lastIce != PeerConnection.IceConnectionState.CLOSED) return;
                // The identity check skips sessions already closed or replaced, so several
                // auto-close threads cannot close one id twice.
                if (sessions.get(id) == this) {
                  AppLog.i("webrtc auto-close session=" + id + " ice=" + lastIce);
                  WebRtcLiveManager.this.close(id);
                }
              },
              "webrtc-autoclose")
          .start();
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {}

    @Override
    public void onDataChannel(DataChannel dataChannel) {}

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
      lastIce = s;
      if (s == PeerConnection.IceConnectionState.FAILED || s == PeerConnection.IceConnectionState.CLOSED) autoClose(0);
      else if (s == PeerConnection.IceConnectionState.DISCONNECTED) autoClose(6000);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {}

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}

    @Override
    public void onSignalingChange(PeerConnection.SignalingState s) {}

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {}

    @Override
    public void onAddStream(MediaStream stream) {}

    @Override
    public void onRemoveStream(MediaStream stream) {}

    @Override
    public void onRenegotiationNeeded() {}

    String stateJson() {
      // The capture status has backslashes turned into slashes and double quotes into single
      // quotes, so it cannot break the JSON string it sits in.
      return "{\"pc\":\"" + (pc == null ? "-" : pc.connectionState()) + "\",\"ice\":\"" + (pc == null ? "-" : pc.iceConnectionState()) + "\",\"gathering\":\"" + (pc == null ? "-" : pc.iceGatheringState()) + "\",\"capture\":\"" + DirectCaptureSessionManager.get(ctx, dvr).controller().status().replace("\\", "/").replace("\"", "'") + "\",\"encoder\":" + ExternalH264Encoder.statsJson() + "}";
    }
  }

  /**
   * Advertises a single H264 format in packetization mode 1; createEncoder returns null for any
   * other codec name.
   */
  static final class ExternalH264EncoderFactory implements VideoEncoderFactory {
    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
      if ("H264".equalsIgnoreCase(info.name)) return new ExternalH264Encoder();
      return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
      Map<String, String> p = new HashMap<String, String>();
      p.put("level-asymmetry-allowed", "1");
      p.put("packetization-mode", "1");
      p.put("profile-level-id", "42e01f");
      return new VideoCodecInfo[] {new VideoCodecInfo("H264", p, new ArrayList<String>())};
    }
  }

  static final class ExternalH264Encoder implements VideoEncoder, EncodedFrameConsumer {
    /**
     * Static diagnostic counters shared by all encoder instances; highWater is set to 1 whenever a
     * frame is stored, since the queue holds at most one frame.
     */
    static volatile long init, release, encode, rx, deliv, key, delta, empty, drop, cbErr, highWater, lastAgeMs, maxAgeMs, firstMs = -1, lastPts = -1;
    VideoEncoder.Callback cb;
    /**
     * Single-slot mailbox: onFrame overwrites it, counting the replaced frame as a drop, and take
     * empties it; both are synchronized on this encoder.
     */
    EncodedFrame latest;
    /**
     * While true, only keyframes are accepted, both in onFrame and in encode.
     */
    boolean waitingKey = true;
    long latestRxMs;
    long start;
    long firstPts = -1;
    long lastCap = -1;

    static String statsJson() {
      return "{\"init\":" + init + ",\"release\":" + release + ",\"encode\":" + encode + ",\"framesReceived\":" + rx + ",\"callbacks\":" + deliv + ",\"keyframes\":" + key + ",\"delta\":" + delta + ",\"empty\":" + empty + ",\"drops\":" + drop + ",\"queueHighWater\":" + highWater + ",\"lastFrameAgeMs\":" + lastAgeMs + ",\"maxFrameAgeMs\":" + maxAgeMs + ",\"callbackErrors\":" + cbErr + ",\"firstFrameMs\":" + firstMs + ",\"lastPtsUs\":" + lastPts + "}";
    }

    private synchronized EncodedFrame take() {
      EncodedFrame f = latest;
      latest = null;
      return f;
    }

    /**
     * Keyframes get the distributor's SPS and PPS in front, and SPS/PPS NALs (types 7 and 8)
     * inside the frame are dropped so they are not duplicated. Each NAL gets a 4-byte start code:
     * SPS 10 bytes, PPS 4 and one 1000-byte slice give 14 + 8 + 1004 = 1026 bytes.
     */
    byte[] annexB(EncodedFrame f) {
      ArrayList<byte[]> nals = new ArrayList<byte[]>();
      if (f.keyFrame) {
        byte[] sps = EncodedFrameDistributor.getWebrtc().sps;
        byte[] pps = EncodedFrameDistributor.getWebrtc().pps;
        if (sps != null) nals.add(sps);
        if (pps != null) nals.add(pps);
      }
      for (H264NalParser.Nal n : H264NalParser.split(f.data)) if (n.type != 7 && n.type != 8) nals.add(n.data);
      int size = 0;
      for (byte[] n : nals) size += 4 + n.length;
      byte[] out = new byte[size];
      int p = 0;
      for (byte[] n : nals) {
        out[p++] = 0;
        out[p++] = 0;
        out[p++] = 0;
        out[p++] = 1;
        System.arraycopy(n, 0, out, p, n.length);
        p += n.length;
      }
      return out;
    }

    @Override
    public VideoCodecStatus initEncode(VideoEncoder.Settings settings, VideoEncoder.Callback callback) {
      // Resets all per-connection state, then subscribes to the distributor; release unsubscribes.
      cb = callback;
      start = System.currentTimeMillis();
      waitingKey = true;
      firstPts = -1;
      lastCap = -1;
      latest = null;
      init++;
      EncodedFrameDistributor.getWebrtc().add(this);
      return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus release() {
      release++;
      EncodedFrameDistributor.getWebrtc().remove(this);
      return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus encode(VideoFrame frame, VideoEncoder.EncodeInfo info) {
      encode++;
      boolean keyReq = false;
      if (info != null && info.frameTypes != null)
        for (EncodedImage.FrameType t : info.frameTypes) if (t == EncodedImage.FrameType.VideoFrameKey) keyReq = true;
      // A receiver keyframe request is passed to the producer, and deltas are refused until the
      // next keyframe arrives.
      if (keyReq) {
        waitingKey = true;
        Runnable r = EncodedFrameDistributor.getWebrtc().onKeyframeRequest;
        if (r != null) r.run();
      }

      EncodedFrame f = take();
      // encode is paced by DummyCapturer; when no new encoded frame is waiting, nothing is sent
      // and the call still reports OK.
      if (f == null) { empty++; return VideoCodecStatus.OK; }
      long rxAge = Math.max(0, System.currentTimeMillis() - latestRxMs);
      lastAgeMs = rxAge;
      if (rxAge > maxAgeMs) maxAgeMs = rxAge;
      // Prefer a fresh keyframe over sending delayed stale video to the browser.
      if (rxAge > 350 && !f.keyFrame) { waitingKey = true; empty++; return VideoCodecStatus.OK; }
      // After a key request or a stale drop, deltas are discarded so the decoder never receives a
      // delta without its keyframe.
      if (waitingKey && !f.keyFrame) { empty++; return VideoCodecStatus.OK; }
      if (f.keyFrame) waitingKey = false;
      byte[] data = annexB(f);
      // A frame with no NALs left after stripping yields fewer than 8 bytes and is skipped.
      if (data.length < 8) { empty++; return VideoCodecStatus.OK; }

      if (firstPts < 0) firstPts = f.ptsUs;
      // Prefers the pacing frame's timestamp; otherwise converts the offset from the first pts to
      // nanoseconds.
      long instant = frame != null ? frame.getTimestampNs() : (f.ptsUs - firstPts) * 1000L;
      // Capture times must strictly increase; an equal or earlier time is moved one 15 fps frame
      // period on, e.g. lastCap 1,000,000,000 becomes 1,066,666,000.
      if (instant <= lastCap) instant = lastCap + 66666000L;
      lastCap = instant;
      lastPts = f.ptsUs;
      // Copies into a direct buffer; the release callback is a no-op because the buffer is left to
      // the garbage collector.
      ByteBuffer bb = ByteBuffer.allocateDirect(data.length);
      bb.put(data);
      ((Buffer) bb).flip();
      EncodedImage image =
          EncodedImage.builder()
              .setBuffer(bb, () -> {})
              .setEncodedWidth(1280)
              .setEncodedHeight(720)
              .setCaptureTimeNs(instant)
              .setFrameType(f.keyFrame ? EncodedImage.FrameType.VideoFrameKey : EncodedImage.FrameType.VideoFrameDelta)
              .setRotation(0)
              .createEncodedImage();
      try {
        cb.onEncodedFrame(image, new VideoEncoder.CodecSpecificInfoH264());
        deliv++;
        if (f.keyFrame) key++;
        else delta++;
        if (firstMs < 0) firstMs = System.currentTimeMillis() - start;
      } catch (Throwable ex) {
        cbErr++;
      }
      image.release();
      return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus setRateAllocation(VideoEncoder.BitrateAllocation allocation, int frameRate) {
      try {
        EncodedFrameDistributor.IntSink sink = EncodedFrameDistributor.getWebrtc().onBitrateRequest;
        // The allocation sum, in bits per second, is forwarded to whoever set onBitrateRequest.
        if (sink != null && allocation != null) sink.accept(allocation.getSum());
      } catch (Throwable ignored) {
      }
      return VideoCodecStatus.OK;
    }

    @Override
    public VideoEncoder.ScalingSettings getScalingSettings() {
      // Scaling is off because frames arrive already encoded and cannot be resized here.
      return VideoEncoder.ScalingSettings.OFF;
    }

    @Override
    public String getImplementationName() {
      return "camper-external-h264";
    }

    @Override
    public synchronized void onFrame(EncodedFrame frame) {
      // Codec config frames are skipped; annexB takes SPS and PPS from the distributor instead.
      if (frame.codecConfig) return;
      rx++;
      if (waitingKey && !frame.keyFrame) return;
      if (latest != null) drop++;
      latest = frame;
      latestRxMs = System.currentTimeMillis();
      highWater = 1;
    }
  }

  /**
   * Emits one blank 1280x720 I420 frame for each new pts seen on the distributor, spacing
   * timestamps like the source, so the library calls encode once per incoming encoded frame.
   */
  static final class DummyCapturer implements VideoCapturer {
    CapturerObserver obs;
    Thread thread;
    volatile boolean run;

    @Override
    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
      obs = observer;
    }

    @Override
    public void startCapture(int width, int height, int fps) {
      run = true;
      if (obs != null) obs.onCapturerStarted(true);
      thread =
          new Thread(
              () -> {
                // One buffer is reused for every frame: retained before each frame, released by
                // that frame, and released a final time when the loop ends.
                JavaI420Buffer buffer = JavaI420Buffer.allocate(1280, 720);
                long started = System.nanoTime();
                long firstPts = -1;
                long lastProducedPts = -1;
                try {
                  EncodedFrameDistributor d = EncodedFrameDistributor.getWebrtc();
                  while (run) {
                    long pts = d.lastPtsUs;
                    // Only a positive pts newer than the last one produces a frame; the loop polls
                    // every 5 ms.
                    if (pts > 0 && pts > lastProducedPts) {
                      if (firstPts < 0) firstPts = pts;
                      // Example: firstPts 1,000,000 µs and pts 1,066,666 µs give started +
                      // 66,666,000 ns.
                      long instant = started + (pts - firstPts) * 1000L;
                      buffer.retain();
                      VideoFrame f = new VideoFrame(buffer, 0, instant);
                      if (obs != null) obs.onFrameCaptured(f);
                      f.release();
                      lastProducedPts = pts;
                    }
                    Thread.sleep(5);
                  }
                } catch (Exception ignored) {
                } finally {
                  buffer.release();
                }
              },
              "webrtc-dummy-capturer");
      thread.start();
    }

    /** Waits for the capture thread, so no frame reaches the source after it is disposed. */
    @Override
    public void stopCapture() throws InterruptedException {
      run = false;
      // Blocks until the capture thread has exited its loop.
      if (thread != null) thread.join();
      if (obs != null) obs.onCapturerStopped();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int fps) {}

    @Override
    public void dispose() {
      // Only clears the run flag; unlike stopCapture it does not wait for the thread.
      run = false;
    }

    @Override
    public boolean isScreencast() {
      return false;
    }
  }

  static final class SetSdpObserver implements SdpObserver {
    CountDownLatch latch = new CountDownLatch(1);
    String error;

    void await() throws Exception {
      // The wait is bounded at 5 s; only a reported set failure makes await throw.
      latch.await(5, TimeUnit.SECONDS);
      if (error != null) throw new RuntimeException(error);
    }

    @Override
    public void onCreateSuccess(SessionDescription desc) {}

    @Override
    public void onSetSuccess() {
      latch.countDown();
    }

    @Override
    public void onCreateFailure(String s) {}

    @Override
    public void onSetFailure(String s) {
      error = s;
      latch.countDown();
    }
  }

  static final class CreateSdpObserver implements SdpObserver {
    CountDownLatch latch = new CountDownLatch(1);
    SessionDescription desc;
    String error;

    SessionDescription await() throws Exception {
      latch.await(5, TimeUnit.SECONDS);
      // Throws whenever no description arrived, whether creation failed or the 5 s wait ran out;
      // the message is the failure text if one was reported.
      if (desc == null) throw new RuntimeException(error);
      return desc;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
      desc = sessionDescription;
      latch.countDown();
    }

    @Override
    public void onSetSuccess() {}

    @Override
    public void onCreateFailure(String s) {
      error = s;
      latch.countDown();
    }

    @Override
    public void onSetFailure(String s) {}
  }
}
