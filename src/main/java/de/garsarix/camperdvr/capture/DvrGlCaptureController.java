/*
 * Feeds DVR camera channels into GL textures and renders them on each tick into up to three EGL
 * window surfaces: the screen preview, a recording H.264 encoder and an optional WebRTC encoder.
 * begin creates a Session whose HandlerThread owns all EGL and GL state. setup wires one
 * SurfaceTexture per channel to dvr.startPreviewRaw, onFrame latches new images and tick renders
 * at FPS, also serving snapshot and detection requests from offscreen readbacks. Each Enc drains
 * its codec on its own thread into an Output, which publishes frames to a hub and may write MP4
 * segments. The gen counter and the link to the last session keep overlapping start and stop calls
 * in order.
 */
package de.garsarix.camperdvr.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import de.garsarix.camperdvr.CamYield;
import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.common.CameraConfig;
import de.garsarix.camperdvr.common.CameraDefinition;
import de.garsarix.camperdvr.common.RecPaths;
import de.garsarix.camperdvr.detection.DetectionEngine;
import de.garsarix.camperdvr.detection.DetectionFrame;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.stream.EncodedFrame;
import de.garsarix.camperdvr.stream.EncodedFrameDistributor;
import de.garsarix.camperdvr.stream.H264NalParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Renders the DVR channels in GL (one SurfaceTexture per channel, fed by startPreviewRaw) into a
 * 1280x720 composite: 2x2 quad with quadrant index = channel, or one camera. Targets are EGL window
 * surfaces: the display, the H.264 encoder (published + 5-min MP4 segments) and, while enabled, a
 * second encoder for the dedicated WebRTC hub. Also snapshots and detection frames.
 * Every session has its own GL thread; a new session waits for the previous one's teardown.
 */
public class DvrGlCaptureController {
    /**
     * begin sets STARTING, or ERROR when CamYield is held. The first frame of the current session
     * sets RUNNING, error() sets ERROR, and the teardown of the latest stop sets STOPPED.
     */
    public enum State { STOPPED, STARTING, RUNNING, ERROR }
    /**
     * The tick interval is 1000 / FPS = 66 ms by integer division. W x H is the size of the
     * encoders and snapshots, and DET is the side of the square detection frame.
     */
    static final int W = 1280, H = 720, FPS = 15, BITRATE = 2_000_000, DET = 300;
    /**
     * 5 * 60 * 1,000,000 = 300,000,000 µs between segment starts.
     */
    static final long SEGMENT_US = 5 * 60 * 1_000_000L;
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Attribute of the EGL_ANDROID_recordable extension, requested in initEgl so window surfaces
     * on encoder input surfaces can be created.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    public volatile State state = State.STOPPED;
    public volatile String lastError = "-";
    /**
     * Written on the session thread and read by status(); firstFrameMs stays -1 until the first
     * frame of the current session arrives.
     */
    public volatile long firstFrameMs = -1, frames = 0, dropped = 0;
    public volatile int glErrors = 0;
    public volatile String encoderName = "-";
    public volatile String lastSnapshotPath = "-";

    private final Context ctx; private final DvrServiceConnector dvr;
    /** last = the most recently started session: the next one's setup waits for its thread to end. */
    private volatile Session session; private Session last; private long gen;
    /**
     * -1 means the whole composite and 0..3 one quadrant; snapReq is consumed by the next render.
     */
    private volatile int zoom = -1, webrtcCam = -1; private volatile boolean webrtcOn = false, snapReq = false;
    private volatile double srcFps = 0, encFps = 0;

    public DvrGlCaptureController(Context ctx, DvrServiceConnector dvr) { this.ctx = ctx.getApplicationContext(); this.dvr = dvr; }

    public void startRecordingPreview(CameraDefinition cam, Surface preview, int width, int height) { begin(cam, preview, width, height, true, cam.slug, 0); }
    public void startPreview(CameraDefinition cam, Surface preview, int width, int height) { begin(cam, preview, width, height, false, cam.slug, 0); }
    /** Debug "Exp Capture": records one channel for the given seconds, then stops itself. */
    public void start(int channel, Surface preview, int seconds) { begin(forChannel(channel), preview, W, H, true, "direct-ch" + channel, seconds); }

    /** Returns at once; the session's GL thread tears down and then sets STOPPED. */
    public synchronized void stop() { gen++; Session s = session; session = null; if (s == null) { state = State.STOPPED; return; } s.close(gen); }
    /**
     * Any value outside 0..3 maps to -1, the whole composite.
     */
    public void setDisplayZoom(int z) { zoom = z >= 0 && z <= 3 ? z : -1; }
    public void requestSnapshot() { snapReq = true; }
    /**
     * Both values come from the main encoder's Output and are 0 while no encoder exists.
     */
    public long recordMs() { Output o = mainOut(); return o == null ? 0 : o.recordMs(); }
    public long outputSize() { Output o = mainOut(); return o == null ? 0 : o.bytes; }
    public double sourceFps() { return srcFps; }
    public double encoderFps() { return encFps; }

    public String status() {
        Session s = session; Output o = mainOut();
        String line = String.format(Locale.US, "state=%s cam=%s rec=%s frames=%d dropped=%d srcFps=%.1f encFps=%.1f firstFrameMs=%d glErrors=%d encoder=%s recMs=%d bytes=%d file=%s zoom=%d webrtc=%s webrtcCam=%d err=%s",
                state, s == null ? "-" : s.cam.slug, s != null && s.record, frames, dropped, srcFps, encFps, firstFrameMs, glErrors, encoderName,
                recordMs(), outputSize(), o == null || o.file == null ? "-" : o.file.getName(), zoom, webrtcOn ? "an" : "aus", webrtcCam, lastError);
        // The result holds no double quote and no newline: an error text a"b becomes a'b.
        return line.replace('"', '\'').replace('\n', ' ');
    }

    /** Every AVC encoder of MediaCodecList with its capabilities. */
    public static String codecReport() {
        StringBuilder b = new StringBuilder(); int n = 0;
        try {
            // Uses ALL_CODECS and gives each codec its own try blocks, so one unreadable codec
            // adds a note and the rest are still listed.
            for (MediaCodecInfo i : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (!i.isEncoder() || !supportsAvc(i)) continue; n++;
                b.append(i.getName());
                // These methods exist only from API 29, so an older platform throws and the tags
                // are left out.
                try { b.append(i.isHardwareAccelerated() ? " [Hardware]" : "").append(i.isSoftwareOnly() ? " [Software]" : "").append(i.isVendor() ? " [Vendor]" : ""); } catch (Throwable ignored) {}
                b.append('\n');
                try {
                    MediaCodecInfo.CodecCapabilities c = i.getCapabilitiesForType(MIME);
                    b.append("  Farbformate:"); for (int f : c.colorFormats) b.append(' ').append(f == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface ? "Surface" : String.valueOf(f)); b.append('\n');
                    b.append("  Profile/Level:"); for (MediaCodecInfo.CodecProfileLevel p : c.profileLevels) b.append(' ').append(p.profile).append('/').append(p.level); b.append('\n');
                    MediaCodecInfo.VideoCapabilities v = c.getVideoCapabilities();
                    if (v != null) b.append("  Breite ").append(v.getSupportedWidths()).append(" Höhe ").append(v.getSupportedHeights()).append(" FPS ").append(v.getSupportedFrameRates()).append(" Bitrate ").append(v.getBitrateRange())
                            .append(" 1280x720: ").append(v.isSizeSupported(W, H) ? "ja" : "nein").append('\n');
                    MediaCodecInfo.EncoderCapabilities e = c.getEncoderCapabilities();
                    if (e != null) b.append("  Bitratenmodi: CQ=").append(e.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)).append(" VBR=").append(e.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR))
                            .append(" CBR=").append(e.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)).append(" Komplexität ").append(e.getComplexityRange()).append('\n');
                    b.append("  max. Instanzen ").append(c.getMaxSupportedInstances()).append('\n');
                } catch (Throwable t) { b.append("  Fähigkeiten nicht lesbar: ").append(t).append('\n'); }
            }
        } catch (Throwable t) { b.append("MediaCodecList Fehler: ").append(t).append('\n'); }
        // With no encoder found, any collected error text follows the note.
        return n == 0 ? "Kein AVC-Encoder (video/avc) in MediaCodecList gefunden.\n" + b : n + " AVC-Encoder:\n" + b;
    }

    /** Second encoder for the dedicated WebRTC hub, with its key-frame and bitrate hooks. */
    public synchronized void enableWebrtcEncoder(boolean on) {
        webrtcOn = on; EncodedFrameDistributor hub = EncodedFrameDistributor.WEBRTC;
        // Installs or removes the hub hooks so the hub can ask for key frames and bitrate changes
        // only while the encoder is on.
        if (on) { EncodedFrameDistributor.DEDICATED = true; hub.onKeyframeRequest = this::requestRtcKeyframe; hub.onBitrateRequest = this::setRtcBitrate; }
        else { EncodedFrameDistributor.DEDICATED = false; hub.onKeyframeRequest = null; hub.onBitrateRequest = null; }
        // Posted to the session thread because creating and releasing an Enc touches EGL state
        // owned there; without a session, setup starts the encoder later through webrtcOn.
        final Session s = session; if (s != null) s.h.post(() -> { if (on) s.startRtc(); else s.stopRtc(); });
    }
    public synchronized void setWebrtcCam(int cam) {
        webrtcCam = cam >= 0 && cam <= 3 ? cam : -1;
        Session s = session; Enc e = s == null ? null : s.rtc;
        // Retags published frames with the new channel and asks for a sync frame, so a viewer of
        // the changed view gets a key frame promptly.
        if (e != null) { e.out.channel = s.rtcChannel(); requestSync(e.codec); }
    }

    // ---- internals ---------------------------------------------------------------------------
    private synchronized void begin(CameraDefinition cam, Surface preview, int w, int h, boolean record, String prefix, int seconds) {
        // prev is last, not session, so even a session that was already stopped is joined before
        // the new setup. The old session closes with -1, a gen that never matches, so its teardown
        // never sets STOPPED.
        gen++; Session prev = last; if (session != null) session.close(-1); session = null;
        frames = 0; dropped = 0; glErrors = 0; firstFrameMs = -1; srcFps = 0; encFps = 0; encoderName = "-";
        if (CamYield.held()) { fail("Kameras von anderem Besitzer belegt (CamYield)"); return; }
        lastError = "-"; state = State.STARTING;
        Session s = new Session(cam, preview, w, h, record, prefix); session = s; last = s; s.open(prev);
        // The timed stop applies only while that same session is still current.
        if (seconds > 0) s.h.postDelayed(() -> { synchronized (this) { if (session == s) stop(); } }, seconds * 1000L);
    }
    private void fail(String msg) { lastError = msg; state = State.ERROR; AppLog.i("capture error: " + msg); }
    private Output mainOut() { Session s = session; Enc e = s == null ? null : s.enc; return e == null ? null : e.out; }
    private void requestRtcKeyframe() { Session s = session; Enc e = s == null ? null : s.rtc; if (e != null) requestSync(e.codec); }
    /**
     * Values of 0 or below are ignored; the running codec takes the new bitrate through
     * setParameters, and failures are swallowed.
     */
    private void setRtcBitrate(int bps) { Session s = session; Enc e = s == null ? null : s.rtc; if (e == null || bps <= 0) return; try { Bundle b = new Bundle(); b.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps); e.codec.setParameters(b); } catch (Exception ignored) {} }
    private static void requestSync(MediaCodec c) { try { Bundle b = new Bundle(); b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0); c.setParameters(b); } catch (Exception ignored) {} }
    private static boolean supportsAvc(MediaCodecInfo i) { for (String t : i.getSupportedTypes()) if (MIME.equalsIgnoreCase(t)) return true; return false; }
    /** First AVC encoder, a hardware one preferred; null when there is none. */
    private static String findEncoder() {
        String sw = null;
        for (MediaCodecInfo i : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!i.isEncoder() || !supportsAvc(i)) continue;
            // isSoftwareOnly exists only from API 29; before that a codec counts as software when
            // its name starts with one of the two prefixes.
            boolean soft; try { soft = i.isSoftwareOnly(); } catch (Throwable t) { soft = i.getName().startsWith("OMX.google") || i.getName().startsWith("c2.android"); }
            // Returns the first codec that isn't software-only; otherwise it remembers the first
            // software codec as a fallback.
            if (!soft) return i.getName(); if (sw == null) sw = i.getName();
        }
        return sw;
    }
    /**
     * A channel without a LIVE definition gets a made-up one with the slug "ch" + ch.
     */
    static CameraDefinition forChannel(int ch) { for (CameraDefinition c : CameraDefinition.LIVE) if (c.channel == ch) return c; return new CameraDefinition("Kanal " + ch, "ch" + ch, ch, 0, false, false); }
    /**
     * Formats in the default time zone as yyyyMMdd-HHmmss.
     */
    static String stamp(long ms) { return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(ms)); }

    /** One capture run on its own GL thread. All fields below are touched on that thread only. */
    private final class Session {
        /**
         * quad also holds when channel < 0. Its channels are {0,1,2,3}, so the array index, the
         * quadrant and the channel coincide.
         */
        final CameraDefinition cam; final boolean quad, record; final Surface preview; int dispW, dispH; final String prefix;
        final int[] channels; final HandlerThread thread; final Handler h; final long startMs = System.currentTimeMillis();
        /**
         * Volatile because mainOut, setWebrtcCam and the hub hooks read them from other threads.
         */
        volatile boolean closed; volatile Enc enc, rtc;
        EGLDisplay dpy = EGL14.EGL_NO_DISPLAY; EGLContext ectx = EGL14.EGL_NO_CONTEXT; EGLConfig cfg; EGLSurface pbuf = EGL14.EGL_NO_SURFACE, disp = EGL14.EGL_NO_SURFACE;
        int prog, aPos, aTex, uSt; int[] tex; SurfaceTexture[] sts; Surface[] srcs; float[][] stm; FloatBuffer[] coords; boolean[] pending; FloatBuffer pos;
        /**
         * detNext picks the next detection channel in turn; fpsAtMs, fpsFrames and fpsEnc are the
         * baseline of the last FPS window.
         */
        int fbo, fboTex, detNext; long lastDetMs, fpsAtMs, fpsFrames, fpsEnc; boolean ready;
        final Runnable tick = this::tick;

        Session(CameraDefinition cam, Surface preview, int w, int ht, boolean record, String prefix) {
            this.cam = cam; this.quad = cam.quad || cam.channel < 0; this.record = record; this.preview = preview; this.prefix = prefix;
            // A width or height of 0 or less falls back to 1280x720; setup later replaces it with
            // the real size of the EGL surface.
            dispW = w > 0 ? w : W; dispH = ht > 0 ? ht : H; channels = quad ? new int[]{0, 1, 2, 3} : new int[]{cam.channel};
            // The thread starts here so h exists before open and close post to it.
            thread = new HandlerThread("gl-capture-" + cam.slug); thread.start(); h = new Handler(thread.getLooper());
        }
        /**
         * The join runs on the new GL thread, capped at 5 s, so begin never blocks while the
         * previous session tears down.
         */
        void open(Session prev) { h.post(() -> { if (prev != null) try { prev.thread.join(5000); } catch (InterruptedException ignored) {} setup(); }); }
        /** Posts the teardown; STOPPED is set once it ran, unless start or stop was called since (g = that call's gen). */
        void close(long g) { closed = true; if (!h.post(() -> { teardown(); stopped(g); })) stopped(g); }
        /**
         * Example: stop with gen 5, then begin with gen 6 before the teardown runs; the old
         * teardown then leaves STARTING untouched.
         */
        private void stopped(long g) { synchronized (DvrGlCaptureController.this) { if (gen == g) state = State.STOPPED; } }
        /**
         * Only the current session may report ERROR, but teardown runs in every case.
         */
        private void error(String msg) { synchronized (DvrGlCaptureController.this) { if (session == this) fail(msg); } teardown(); }

        void setup() {
            // Covers a stop that arrived after open posted setup.
            if (closed) return;
            try {
                // The encoder is created before EGL, so a device without AVC fails before any GL
                // work; its surface is attached only after initEgl.
                if (record) { String name = findEncoder(); if (name == null) { error("Kein AVC-Encoder (video/avc) gefunden"); return; }
                    enc = new Enc(name, EncodedFrameDistributor.get(), cam.channel, RecPaths.encoderDir(ctx), prefix); encoderName = name; }
                if (!dvr.connected()) { error("DVR-Dienst nicht verbunden"); return; }
                initEgl();
                if (preview != null) { disp = EGL14.eglCreateWindowSurface(dpy, cfg, preview, new int[]{EGL14.EGL_NONE}, 0); if (disp == null || disp == EGL14.EGL_NO_SURFACE) throw new IllegalStateException("EGL Anzeige-Surface 0x" + Integer.toHexString(EGL14.eglGetError()));
                    // The real surface size overrides dispW and dispH when EGL reports positive
                    // values.
                    int[] sz = new int[2]; if (EGL14.eglQuerySurface(dpy, disp, EGL14.EGL_WIDTH, sz, 0) && EGL14.eglQuerySurface(dpy, disp, EGL14.EGL_HEIGHT, sz, 1) && sz[0] > 0 && sz[1] > 0) { dispW = sz[0]; dispH = sz[1]; } }
                if (enc != null) enc.attach(this);
                initGl();
                // Arrays sized to the channel count: 4 in quad, otherwise 1.
                int started = 0; int n = channels.length; tex = new int[n]; sts = new SurfaceTexture[n]; srcs = new Surface[n]; stm = new float[n][16]; coords = new FloatBuffer[n]; pending = new boolean[n];
                GLES20.glGenTextures(n, tex, 0);
                for (int i = 0; i < n; i++) {
                    final int idx = i; int ch = channels[i];
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[i]);
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    android.opengl.Matrix.setIdentityM(stm[i], 0); coords[i] = texCoords(ch);
                    // The buffer is W x H; the transform matrix fetched in onFrame maps the image
                    // onto the texture coordinates.
                    sts[i] = new SurfaceTexture(tex[i]); sts[i].setDefaultBufferSize(W, H);
                    // Frame callbacks run on h, the GL thread, where the context is current as
                    // updateTexImage needs.
                    sts[i].setOnFrameAvailableListener(st -> onFrame(idx), h);
                    srcs[i] = new Surface(sts[i]);
                    // A channel that fails to start is tolerated; only zero started channels
                    // aborts.
                    if (dvr.startPreviewRaw(ch, srcs[i])) started++;
                }
                if (started == 0) { error("DVR-Vorschau für keinen Kanal gestartet"); return; }
                // ready gates tick and startRtc, so neither touches GL objects before they exist.
                ready = true; fpsAtMs = System.currentTimeMillis();
                if (webrtcOn) startRtc();
                h.postDelayed(tick, 1000 / FPS);
                AppLog.i("capture started " + cam.slug + " record=" + record + " channels=" + started + " encoder=" + encoderName);
            } catch (Throwable t) { error("Start fehlgeschlagen: " + t); }
        }

        private void initEgl() {
            dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] v = new int[2]; if (dpy == null || dpy == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(dpy, v, 0, v, 1)) throw new IllegalStateException("EGL Display nicht verfügbar");
            // RGBA8888 ES2 config usable for window and pbuffer surfaces and recordable for
            // encoder input.
            int[] attr = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
            EGLConfig[] c = new EGLConfig[1]; int[] n = new int[1];
            if (!EGL14.eglChooseConfig(dpy, attr, 0, c, 0, 1, n, 0) || n[0] < 1 || c[0] == null) throw new IllegalStateException("EGL keine passende Konfiguration");
            cfg = c[0];
            ectx = EGL14.eglCreateContext(dpy, cfg, EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            if (ectx == null || ectx == EGL14.EGL_NO_CONTEXT) throw new IllegalStateException("EGL Kontext 0x" + Integer.toHexString(EGL14.eglGetError()));
            // A 16x16 pbuffer is made current so GL setup, onFrame and readbacks have a context
            // even when no window surface is current.
            pbuf = EGL14.eglCreatePbufferSurface(dpy, cfg, new int[]{EGL14.EGL_WIDTH, 16, EGL14.EGL_HEIGHT, 16, EGL14.EGL_NONE}, 0);
            if (pbuf == null || pbuf == EGL14.EGL_NO_SURFACE || !EGL14.eglMakeCurrent(dpy, pbuf, pbuf, ectx)) throw new IllegalStateException("EGL makeCurrent 0x" + Integer.toHexString(EGL14.eglGetError()));
        }

        private void initGl() {
            // The vertex shader applies the SurfaceTexture transform to the texture coordinates;
            // the fragment shader samples the external OES texture.
            String vs = "attribute vec4 aPos; attribute vec4 aTex; uniform mat4 uSt; varying vec2 vTex; void main(){ gl_Position=aPos; vTex=(uSt*aTex).xy; }";
            String fs = "#extension GL_OES_EGL_image_external : require\nprecision mediump float; varying vec2 vTex; uniform samplerExternalOES sTex; void main(){ gl_FragColor=texture2D(sTex,vTex); }";
            prog = GLES20.glCreateProgram(); GLES20.glAttachShader(prog, shader(GLES20.GL_VERTEX_SHADER, vs)); GLES20.glAttachShader(prog, shader(GLES20.GL_FRAGMENT_SHADER, fs)); GLES20.glLinkProgram(prog);
            int[] ok = new int[1]; GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, ok, 0); if (ok[0] == 0) throw new IllegalStateException("GL Link: " + GLES20.glGetProgramInfoLog(prog));
            aPos = GLES20.glGetAttribLocation(prog, "aPos"); aTex = GLES20.glGetAttribLocation(prog, "aTex"); uSt = GLES20.glGetUniformLocation(prog, "uSt");
            // Triangle strip BL, BR, TL, TR covering the whole viewport, in the same vertex order
            // as texCoords.
            pos = floats(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
            int[] t = new int[1]; GLES20.glGenTextures(1, t, 0); fboTex = t[0];
            // Offscreen W x H RGBA target that snapshot and detection draw into before reading
            // pixels back.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTex); GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, W, H, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glGenFramebuffers(1, t, 0); fbo = t[0]; GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, fboTex, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        private int shader(int type, String src) {
            int s = GLES20.glCreateShader(type); GLES20.glShaderSource(s, src); GLES20.glCompileShader(s);
            int[] ok = new int[1]; GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0); if (ok[0] == 0) throw new IllegalStateException("GL Shader: " + GLES20.glGetShaderInfoLog(s)); return s;
        }

        /** Texture coordinates (strip BL, BR, TL, TR) turned and mirrored per CameraConfig where set, else per CameraDefinition. */
        private FloatBuffer texCoords(int ch) {
            // In quad each channel uses its own definition; otherwise the session camera's
            // settings apply.
            CameraDefinition d = quad ? forChannel(ch) : cam; int rot = d.rotation; boolean mh = d.mirrorHorizontal, mv = d.mirrorVertical;
            // A stored "ch<n>rot" key means CameraConfig overrides rotation and both mirror flags
            // together.
            if (ctx.getSharedPreferences("camera-config", Context.MODE_PRIVATE).contains("ch" + ch + "rot")) { CameraConfig cc = new CameraConfig(ctx); rot = cc.rotation(ch); mh = cc.mirrorH(ch); mv = cc.mirrorV(ch); }
            // Normalizes any angle to whole quarter turns: -90 gives 270, so 3 turns; 450 gives
            // 90, so 1 turn.
            float[] t = {0, 0, 1, 0, 0, 1, 1, 1}; int turns = ((rot % 360 + 360) % 360) / 90;
            for (int i = 0; i < 8; i += 2) {
                float u = t[i], v = t[i + 1];
                // Each turn maps (u,v) to (v,1-u): BL (0,0) becomes (0,1). Mirroring is applied
                // after all turns.
                for (int k = 0; k < turns; k++) { float nu = v, nv = 1 - u; u = nu; v = nv; }
                if (mh) u = 1 - u; if (mv) v = 1 - v; t[i] = u; t[i + 1] = v;
            }
            return floats(t);
        }

        private void onFrame(int idx) {
            if (closed || sts == null || sts[idx] == null) return;
            // updateTexImage latches the newest image and the matrix is stored for drawChannel; a
            // failure skips this frame.
            try { sts[idx].updateTexImage(); sts[idx].getTransformMatrix(stm[idx]); } catch (Exception e) { return; }
            // pending stays set until the next render, so a second frame for the same channel
            // before that render counts as dropped.
            frames++; if (pending[idx]) dropped++; pending[idx] = true;
            if (firstFrameMs < 0) { firstFrameMs = System.currentTimeMillis() - startMs; synchronized (DvrGlCaptureController.this) { if (session == this) state = State.RUNNING; } }
        }

        private void tick() {
            if (closed || !ready) return;
            // Reschedules before rendering, so a render exception never ends the tick loop;
            // nothing is drawn until a first frame arrived.
            h.postDelayed(tick, 1000 / FPS);
            if (firstFrameMs < 0) return;
            try { render(); } catch (Throwable t) { glErrors++; AppLog.i("capture render " + t); }
        }

        private void render() {
            // The zoom affects only the display and the snapshot. The main encoder always gets the
            // full composite, and the WebRTC encoder gets webrtcCam's quadrant.
            int only = quad ? zoom : -1; long nowNs = System.nanoTime();
            if (disp != EGL14.EGL_NO_SURFACE) { EGL14.eglMakeCurrent(dpy, disp, disp, ectx); draw(dispW, dispH, only); EGL14.eglSwapBuffers(dpy, disp); }
            // Both encoders are stamped with the same nowNs, so their presentation times line up.
            Enc e = enc; if (e != null && e.surf != null) { EGL14.eglMakeCurrent(dpy, e.surf, e.surf, ectx); draw(W, H, -1); EGLExt.eglPresentationTimeANDROID(dpy, e.surf, nowNs); EGL14.eglSwapBuffers(dpy, e.surf); }
            Enc r = rtc; if (r != null && r.surf != null) { EGL14.eglMakeCurrent(dpy, r.surf, r.surf, ectx); draw(W, H, quad ? webrtcCam : -1); EGLExt.eglPresentationTimeANDROID(dpy, r.surf, nowNs); EGL14.eglSwapBuffers(dpy, r.surf); }
            // The pbuffer becomes current again so snapshot, detection and the next onFrame calls
            // don't depend on any window surface.
            EGL14.eglMakeCurrent(dpy, pbuf, pbuf, ectx);
            for (int i = 0; i < pending.length; i++) pending[i] = false;
            if (snapReq) { snapReq = false; snapshot(only); }
            detection();
            // Drains at most 16 queued GL errors, counting each one.
            for (int i = 0, g; i < 16 && (g = GLES20.glGetError()) != GLES20.GL_NO_ERROR; i++) glErrors++;
            long now = System.currentTimeMillis(), dt = now - fpsAtMs;
            // Source FPS is per channel: a quad with 60 frames in 1000 ms gives 15. Encoder FPS
            // counts the main encoder's output frames.
            if (dt >= 1000) { long enc2 = e == null ? 0 : e.out.frames; srcFps = (frames - fpsFrames) * 1000.0 / dt / channels.length; encFps = (enc2 - fpsEnc) * 1000.0 / dt; fpsFrames = frames; fpsEnc = enc2; fpsAtMs = now; }
        }

        /** Whole composite (quad 2x2 or the single camera), or only one channel of the quad. */
        private void draw(int w, int hgt, int only) {
            GLES20.glViewport(0, 0, w, hgt); GLES20.glClearColor(0, 0, 0, 1); GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // In single mode only index 0 exists, so the zoom is ignored.
            if (!quad) { drawChannel(0, 0, 0, w, hgt); return; }
            if (only >= 0) { drawChannel(only, 0, 0, w, hgt); return; }
            // Index 0 is top-left, 1 top-right, 2 bottom-left, 3 bottom-right; GL's y axis points
            // up, so row 0 starts at y = hgt - hh. The right and bottom cells take the remainder
            // of odd sizes, e.g. w = 1281 gives 640 and 641.
            int hw = w / 2, hh = hgt / 2;
            for (int i = 0; i < 4; i++) { int col = i % 2, row = i / 2; drawChannel(i, col * hw, row == 0 ? hgt - hh : 0, col == 0 ? hw : w - hw, row == 0 ? hh : hgt - hh); }
        }
        private void drawChannel(int idx, int x, int y, int w, int hgt) {
            // Sets its own viewport, overriding the full-size one from draw.
            GLES20.glViewport(x, y, w, hgt); GLES20.glUseProgram(prog);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0); GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[idx]);
            GLES20.glUniformMatrix4fv(uSt, 1, false, stm[idx], 0);
            GLES20.glEnableVertexAttribArray(aPos); GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 8, pos);
            GLES20.glEnableVertexAttribArray(aTex); GLES20.glVertexAttribPointer(aTex, 2, GLES20.GL_FLOAT, false, 8, coords[idx]);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        private ByteBuffer readBack(int w, int hgt) {
            // Reads from whichever framebuffer is bound, bottom row first.
            ByteBuffer px = ByteBuffer.allocateDirect(w * hgt * 4).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, w, hgt, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, px); px.rewind(); return px;
        }

        /** Reads the composed frame (the zoomed quadrant when zoomed) and writes the JPEG off the GL thread. */
        private void snapshot(int only) {
            // Draws into the offscreen FBO at W x H so the snapshot size doesn't depend on the
            // display.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo); draw(W, H, only); ByteBuffer px = readBack(W, H); GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            final String slug = quad && only >= 0 ? forChannel(only).slug : cam.slug;
            new Thread(() -> {
                try {
                    Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888); b.copyPixelsFromBuffer(px);
                    // The vertical flip undoes glReadPixels' bottom-up row order.
                    Matrix m = new Matrix(); m.preScale(1, -1); Bitmap f = Bitmap.createBitmap(b, 0, 0, W, H, m, false);
                    File dir = new File(ctx.getExternalFilesDir(null), "snapshots"); dir.mkdirs();
                    File out = new File(dir, "snapshot-" + slug + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date()) + ".jpg");
                    try (FileOutputStream o = new FileOutputStream(out)) { f.compress(Bitmap.CompressFormat.JPEG, 90, o); }
                    lastSnapshotPath = out.getAbsolutePath(); AppLog.i("snapshot " + out.getName());
                } catch (Exception ex) { AppLog.i("snapshot failed " + ex); }
            }, "capture-snapshot").start();
        }

        /** At most targetFps times a second: one channel's area (in quad the next one in turn) at 300x300 as gray + packed RGB. */
        private void detection() {
            // A missing engine or one that isn't running skips detection.
            DetectionEngine de; try { de = DetectionEngine.get(ctx); if (!de.running()) return; } catch (Throwable t) { return; }
            long now = System.currentTimeMillis(); int fps = Math.max(1, de.config().targetFps);
            // targetFps 5 allows one frame per 200 ms; values below 1 count as 1.
            if (now - lastDetMs < 1000 / fps) return; lastDetMs = now;
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
            { int i = detNext++ % channels.length;
                GLES20.glViewport(0, 0, DET, DET); drawChannel(i, 0, 0, DET, DET);
                ByteBuffer px = readBack(DET, DET); byte[] gray = new byte[DET * DET], rgb = new byte[DET * DET * 3];
                for (int y = 0; y < DET; y++) for (int x = 0; x < DET; x++) {
                    // Reads source rows from the bottom up, so output row 0 is the top of the
                    // image.
                    int s = ((DET - 1 - y) * DET + x) * 4, d = y * DET + x;
                    int r = px.get(s) & 255, g = px.get(s + 1) & 255, b = px.get(s + 2) & 255;
                    // Weights sum to 256, so >> 8 gives a weighted average: white (255,255,255)
                    // stays 255.
                    rgb[d * 3] = (byte) r; rgb[d * 3 + 1] = (byte) g; rgb[d * 3 + 2] = (byte) b; gray[d] = (byte) ((r * 77 + g * 150 + b * 29) >> 8);
                }
                try { de.onDetectionFrame(new DetectionFrame(gray, rgb, DET, DET, channels[i], forChannel(channels[i]).name, now)); } catch (Throwable t) { AppLog.i("detection frame " + t); }
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        /**
         * In quad, -1 means the WebRTC encoder gets the whole composite.
         */
        int rtcChannel() { return quad ? webrtcCam : cam.channel; }
        void startRtc() {
            // Runs only when the session is live, no encoder exists yet and the feature is on, so
            // repeated calls are harmless.
            if (closed || !ready || rtc != null || !webrtcOn) return;
            try {
                String name = findEncoder(); if (name == null) throw new IllegalStateException("Kein AVC-Encoder für WebRTC");
                EncodedFrameDistributor.WEBRTC.resetCodecConfig();
                Enc r = new Enc(name, EncodedFrameDistributor.WEBRTC, rtcChannel(), null, null); r.attach(this); rtc = r;
                AppLog.i("webrtc encoder an " + name);
            } catch (Throwable t) { lastError = "WebRTC-Encoder: " + t; AppLog.i("webrtc encoder " + t); }
        }
        /**
         * The field is cleared first, so a second call finds nothing to release.
         */
        void stopRtc() { Enc r = rtc; rtc = null; if (r != null) r.release(dpy); }

        /** Idempotent; also the clean-up after a failed setup. */
        void teardown() {
            // Stops ticks first so no render runs against resources being freed.
            closed = true; ready = false; h.removeCallbacks(tick);
            // sts is non-null only once setup reached channel creation, so channels that were
            // never started aren't stopped.
            if (sts != null) for (int ch : channels) try { dvr.stopPreviewChannel(ch); } catch (Exception ignored) {}
            // Encoders are released before EGL is destroyed, since release destroys their window
            // surfaces on dpy.
            Enc e = enc; enc = null; if (e != null) e.release(dpy);
            stopRtc();
            if (sts != null) for (int i = 0; i < sts.length; i++) { try { if (srcs[i] != null) srcs[i].release(); } catch (Exception ignored) {} try { if (sts[i] != null) sts[i].release(); } catch (Exception ignored) {} }
            sts = null;
            if (dpy != EGL14.EGL_NO_DISPLAY) try {
                EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (disp != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, disp);
                if (pbuf != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, pbuf);
                if (ectx != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, ectx);
                EGL14.eglReleaseThread(); EGL14.eglTerminate(dpy);
            } catch (Exception ignored) {}
            // Reset so a second teardown skips EGL entirely.
            dpy = EGL14.EGL_NO_DISPLAY; disp = pbuf = EGL14.EGL_NO_SURFACE; ectx = EGL14.EGL_NO_CONTEXT;
            // quitSafely lets messages already queued still run; the next session's open joins
            // this thread.
            thread.quitSafely();
        }
    }

    /**
     * Direct, native-order buffer as glVertexAttribPointer requires.
     */
    private static FloatBuffer floats(float[] a) { FloatBuffer b = ByteBuffer.allocateDirect(a.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer(); b.put(a).position(0); return b; }

    /** An encoder with its input surface and drain thread. */
    private static final class Enc {
        final MediaCodec codec; final Surface input; final Output out; EGLSurface surf; Thread drain; volatile boolean stopping;
        Enc(String name, EncodedFrameDistributor hub, int channel, File dir, String prefix) throws Exception {
            MediaFormat f = MediaFormat.createVideoFormat(MIME, W, H);
            f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // An I-frame interval of 1 s gives a key frame about every second, so a segment closes
            // soon after its 5 minutes are up.
            f.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE); f.setInteger(MediaFormat.KEY_FRAME_RATE, FPS); f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createByCodecName(name);
            // On a configure or surface failure the codec is released before rethrowing.
            try { codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); input = codec.createInputSurface(); if (input == null) throw new IllegalStateException("Encoder ohne Input-Surface"); codec.start(); }
            catch (Exception e) { codec.release(); throw e; }
            out = new Output(hub, channel, dir, prefix);
        }
        void attach(Session s) {
            // The window surface on the codec's input surface is what render draws into for this
            // encoder.
            surf = EGL14.eglCreateWindowSurface(s.dpy, s.cfg, input, new int[]{EGL14.EGL_NONE}, 0);
            if (surf == null || surf == EGL14.EGL_NO_SURFACE) throw new IllegalStateException("EGL Encoder-Surface 0x" + Integer.toHexString(EGL14.eglGetError()));
            drain = new Thread(this::drainLoop, "capture-drain"); drain.start();
        }
        private void drainLoop() {
            // Dequeues with a 10 ms timeout. It ends at end of stream or, once stopping is set,
            // after a 2 s deadline.
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo(); long deadline = Long.MAX_VALUE;
            try {
                while (true) {
                    if (stopping && deadline == Long.MAX_VALUE) deadline = System.currentTimeMillis() + 2000;
                    int i = codec.dequeueOutputBuffer(info, 10_000);
                    if (i >= 0) {
                        // An output error is logged and the buffer is still released, so the codec
                        // never runs short of buffers.
                        try { out.onOutput(codec.getOutputBuffer(i), info); } catch (Exception e) { AppLog.i("encoder output " + e); }
                        codec.releaseOutputBuffer(i, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                    } else if (stopping && System.currentTimeMillis() > deadline) break;
                }
            } catch (Exception e) { AppLog.i("encoder drain " + e); }
            // Closing here finalizes the current MP4 on every exit path of the loop.
            out.close();
        }
        /** End of stream, wait for the drain (which closes the MP4), free codec and surfaces. */
        void release(EGLDisplay dpy) {
            // Signals end of stream, then waits up to 3 s for the drain. Without a drain thread,
            // attach never ran and the output is closed directly.
            stopping = true;
            try { codec.signalEndOfInputStream(); } catch (Exception ignored) {}
            if (drain != null) try { drain.join(3000); } catch (InterruptedException ignored) {} else out.close();
            try { codec.stop(); } catch (Exception ignored) {} try { codec.release(); } catch (Exception ignored) {}
            try { if (surf != null && dpy != EGL14.EGL_NO_DISPLAY) EGL14.eglDestroySurface(dpy, surf); } catch (Exception ignored) {}
            try { input.release(); } catch (Exception ignored) {}
        }
    }

    /**
     * Encoder output: publishes every buffer as EncodedFrame to the hub and, when dir is set, writes
     * it to MP4 segments <prefix>-yyyyMMdd-HHmmss.mp4, a new one at the first key frame after 5 min.
     * Segment names carry the wall time of their first frame, from the recording start plus media time.
     */
    static final class Output {
        final EncodedFrameDistributor hub; volatile int channel; final File dir; final String prefix;
        /**
         * segPts is the first pts of the open segment; firstPts and startWall tie media time to
         * wall time.
         */
        byte[] sps, pps; MediaMuxer mux; int track = -1; long segPts, startWall; volatile long firstPts = -1, lastPts;
        volatile long bytes, frames; volatile File file;
        Output(EncodedFrameDistributor hub, int channel, File dir, String prefix) { this.hub = hub; this.channel = channel; this.dir = dir; this.prefix = prefix; }
        /**
         * Microseconds to milliseconds: a span of 90,000,000 µs gives 90,000.
         */
        long recordMs() { return firstPts < 0 ? 0 : (lastPts - firstPts) / 1000; }

        /**
         * Synchronized with close, so a segment isn't closed while a sample is being written.
         */
        synchronized void onOutput(ByteBuffer buf, MediaCodec.BufferInfo info) throws Exception {
            if (buf == null || info.size <= 0) return;
            byte[] data = new byte[info.size]; buf.position(info.offset); buf.limit(info.offset + info.size); buf.get(data);
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0, key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            // SPS and PPS are remembered from any buffer containing them, not only config buffers.
            H264NalParser.CodecConfig c = H264NalParser.extractConfig(data); if (c.sps != null) sps = c.sps; if (c.pps != null) pps = c.pps;
            // Every buffer, config included, is published before the recording logic runs.
            hub.publish(new EncodedFrame(data, info.presentationTimeUs, key, config, channel, W, H));
            // Config buffers aren't counted or muxed; the muxer gets SPS and PPS as csd-0 and
            // csd-1 instead.
            if (config) return;
            frames++;
            if (firstPts < 0) { firstPts = info.presentationTimeUs; startWall = System.currentTimeMillis(); }
            lastPts = info.presentationTimeUs;
            if (dir == null) return;
            // Rotates only on a key frame at least 5 min after segPts: segPts 0 and a key frame at
            // 300,400,000 µs start a new file.
            if (key && mux != null && info.presentationTimeUs - segPts >= SEGMENT_US) closeMux();
            // A segment can only open on a key frame once SPS and PPS are known; frames before
            // that are skipped.
            if (mux == null) { if (!key || sps == null || pps == null) return; openMux(info.presentationTimeUs); }
            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            // Sample times are relative to the segment start and clamped at 0.
            bi.set(0, data.length, Math.max(0, info.presentationTimeUs - segPts), key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            mux.writeSampleData(track, ByteBuffer.wrap(data), bi); bytes += data.length;
        }
        private void openMux(long pts) throws Exception {
            // Example: a segment opened 300 s after the first frame is named with the recording
            // start's wall time plus 5 minutes.
            File f = new File(dir, prefix + "-" + stamp(startWall + (pts - firstPts) / 1000) + ".mp4");
            MediaFormat mf = MediaFormat.createVideoFormat(MIME, W, H);
            mf.setByteBuffer("csd-0", ByteBuffer.wrap(withStart(sps))); mf.setByteBuffer("csd-1", ByteBuffer.wrap(withStart(pps)));
            MediaMuxer m = new MediaMuxer(f.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            try { track = m.addTrack(mf); m.start(); } catch (Exception e) { m.release(); throw e; }
            mux = m; segPts = pts; file = f; AppLog.i("recording segment " + f.getName());
        }
        /**
         * The field is cleared first, so a failing stop still leaves no muxer behind.
         */
        private void closeMux() { MediaMuxer m = mux; mux = null; if (m == null) return; try { m.stop(); } catch (Exception e) { AppLog.i("muxer stop " + e); } try { m.release(); } catch (Exception ignored) {} }
        synchronized void close() { closeMux(); }
        /**
         * Prepends the 4-byte Annex-B start code 00 00 00 01 to the NAL unit.
         */
        private static byte[] withStart(byte[] nal) { byte[] b = new byte[nal.length + 4]; b[3] = 1; System.arraycopy(nal, 0, b, 4, nal.length); return b; }
    }
}
