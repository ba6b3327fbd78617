/*
 * Forwards RTSP and WebRTC start/stop to the shared engine under the owners "rtsp" and "webrtc".
 * After each call it copies engine.active and the combined count of both owners into its own
 * fields. stopRtsp uses the engine's 5 s grace stop, while stopWebRtcNow stops at once when no
 * references remain.
 */
package de.garsarix.camperdvr.stream;

import android.content.Context;

import de.garsarix.camperdvr.capture.DvrGlCaptureController;
import de.garsarix.camperdvr.common.CameraDefinition;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;

/** Thin wrapper around CamperDvrEngine for RTSP and WebRTC sessions. */
public final class DirectCaptureSessionManager {
    private static DirectCaptureSessionManager instance;
    private final CamperDvrEngine engine;
    public volatile CameraDefinition active;
    /**
     * Counts WebRTC references too. It is refreshed only by sync, so it can be stale between
     * calls; statusJson does not sync.
     */
    public volatile int rtspClients = 0;
    private DirectCaptureSessionManager(Context c, DvrServiceConnector conn){ engine=CamperDvrEngine.get(c,conn); }
    /**
     * The first call also creates the engine singleton with these arguments.
     */
    public static synchronized DirectCaptureSessionManager get(Context c,DvrServiceConnector conn){ if(instance==null) instance=new DirectCaptureSessionManager(c.getApplicationContext(),conn); return instance; }
    private void sync(){ active=engine.active; rtspClients=engine.rtspRefs+engine.webrtcRefs; }
    public synchronized boolean startRtsp(CameraDefinition cam){ boolean ok=engine.acquire(cam,"rtsp",false); sync(); return ok; }
    public synchronized void stopRtsp(){ engine.release("rtsp",false); sync(); }
    public synchronized void stopWebRtcNow(){ engine.release("webrtc",true); sync(); }
    public DvrGlCaptureController controller(){ return engine.controller(); }
    public String snapshot(long timeoutMs){ return engine.snapshot(timeoutMs); }
    /**
     * Even with allowSwitch true, the engine refuses a different channel while any owner holds a
     * reference.
     */
    public synchronized boolean startWebRtc(CameraDefinition cam){ boolean ok=engine.acquire(cam,"webrtc",true); sync(); return ok; }
    public String status(){ sync(); return engine.status(); }
    public String statusJson(){ return engine.statusJson(); }
}
