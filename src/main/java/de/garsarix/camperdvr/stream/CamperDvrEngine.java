/*
 * Singleton that reference-counts four owners ("rtsp", "webrtc", "preview", "recording") on one
 * shared capture controller and steps a state machine through startup. acquire starts capture when
 * the controller is stopped, then blocks up to 3.5 s polling the shared distributor for SPS, PPS
 * and a keyframe. release stops at once or after a 5 s grace thread, and a generation counter
 * cancels that delayed stop. acquire, release and stopLocked run under the instance monitor;
 * snapshot and the status methods read volatile fields without it. An owner string other than the
 * four changes no counter.
 */
package de.garsarix.camperdvr.stream;

import android.content.Context;

import de.garsarix.camperdvr.capture.DvrGlCaptureController;
import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.common.CameraDefinition;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;

import java.util.Locale;

import org.json.JSONObject;

public final class CamperDvrEngine {
    /**
     * Order matters: waitRunning compares ordinals with WAITING_FOR_KEYFRAME, so STARTING and
     * WAITING_FOR_CODEC_CONFIG must stay declared before it.
     */
    public enum State { STOPPED, STARTING, WAITING_FOR_SOURCE, WAITING_FOR_CODEC_CONFIG, WAITING_FOR_KEYFRAME, RUNNING, SWITCHING_CAMERA, STOPPING, RECOVERING, ERROR }
    private static CamperDvrEngine instance;
    /**
     * The reference counters are volatile for readers, but their increments happen only under the
     * monitor. generation is bumped by every acquire and by each release that reaches zero refs.
     * startMs is set on each start and never cleared, so uptime keeps counting after a stop.
     */
    private final Context ctx; private final DvrGlCaptureController cap; public volatile State state = State.STOPPED; public volatile CameraDefinition active; public volatile int rtspRefs = 0, webrtcRefs = 0, previewRefs = 0, recordingRefs = 0; private long generation = 0; private long startMs = 0; public volatile String lastError = "-";
    /**
     * The first caller's context and connector are kept. Later arguments are ignored, and the
     * application context is stored instead of the one passed in.
     */
    public static synchronized CamperDvrEngine get(Context c, DvrServiceConnector conn) { if (instance == null) instance = new CamperDvrEngine(c.getApplicationContext(), conn); return instance; }
    private CamperDvrEngine(Context c, DvrServiceConnector conn) { ctx = c; cap = new DvrGlCaptureController(c, conn); }
    public DvrGlCaptureController controller() { return cap; }
    /**
     * Bumping generation cancels any pending grace stop from release. A different channel is
     * refused while any owner holds a reference; otherwise the old camera is stopped first. A
     * failed start gives the owner's reference back.
     */
    public synchronized boolean acquire(CameraDefinition cam, String owner, boolean allowSwitch) { try { generation++; if (active != null && active.channel != cam.channel) { if (totalRefs() > 0) return false; state = State.SWITCHING_CAMERA; stopLocked(true); }
            // The owner is counted before the start, and the start happens only when the
            // controller is stopped. A second owner on the same channel just adds a reference.
            // waitRunning never throws on timeout, so this returns true even when not RUNNING.
            // Example: rtsp holds channel 0 and webrtc asks for channel 1, so it returns false
            // with counters unchanged. On failure, release may force a stop that sets STOPPED;
            // ERROR is assigned after it so it wins.
            active = cam; if ("rtsp".equals(owner)) rtspRefs++; else if ("webrtc".equals(owner)) webrtcRefs++; else if ("preview".equals(owner)) previewRefs++; else if ("recording".equals(owner)) recordingRefs++; if (cap.state==DvrGlCaptureController.State.STOPPED) { state=State.STARTING; startMs=System.currentTimeMillis(); EncodedFrameDistributor.get().resetCodecConfig(); cap.startRecordingPreview(cam,null,1280,720); waitRunning(3500); } return true;} catch(Exception e){ lastError=e.toString(); release(owner,true); state=State.ERROR; AppLog.i("engine acquire failed "+owner+" "+cam.slug+" "+e); return false; } }
    /**
     * Counters clamp at zero. Example: rtsp releases at t=0 and takes g=7, then webrtc acquires at
     * t=2 s and bumps generation to 8. The grace thread wakes at 5 s, sees 8≠7 and leaves capture
     * running.
     */
    public synchronized void release(String owner, boolean forceStop) { if ("rtsp".equals(owner)) rtspRefs=Math.max(0,rtspRefs-1); else if ("webrtc".equals(owner)) webrtcRefs=Math.max(0,webrtcRefs-1); else if ("preview".equals(owner)) previewRefs=Math.max(0,previewRefs-1); else if ("recording".equals(owner)) recordingRefs=Math.max(0,recordingRefs-1); if (totalRefs()==0) { long g=++generation; if (forceStop) stopLocked(true); else new Thread(() -> { try { Thread.sleep(5000); } catch(Exception ignored){} synchronized(CamperDvrEngine.this){ if(totalRefs()==0 && generation==g) stopLocked(true); } },"engine-grace-stop").start(); } }
    /**
     * Callers must hold the monitor. active is cleared and the codec config reset even if the
     * controller has not stopped. In that case the state stays STOPPING rather than STOPPED.
     */
    private void stopLocked(boolean wait) { state=State.STOPPING; cap.stop(); if(wait) waitStopped(3500); active=null; EncodedFrameDistributor.get().resetCodecConfig(); state=cap.state==DvrGlCaptureController.State.STOPPED?State.STOPPED:State.STOPPING; }
    private int totalRefs(){ return rtspRefs+webrtcRefs+previewRefs+recordingRefs; }
    /**
     * Polls every 50 ms and returns silently on timeout.
     */
    private void waitStopped(long timeout){ long end=System.currentTimeMillis()+timeout; while(cap.state!=DvrGlCaptureController.State.STOPPED && System.currentTimeMillis()<end) try{Thread.sleep(50);}catch(Exception ignored){} }
    /**
     * STARTING moves to WAITING_FOR_CODEC_CONFIG after the first source frame, and then to
     * WAITING_FOR_KEYFRAME once SPS and PPS are both seen. The ordinal check stops that step from
     * moving a later state backwards. RUNNING needs a keyframe as well. The hub was reset before
     * the start, so these counts are from the new session. On timeout the state becomes ERROR with
     * the controller's error, or otherwise WAITING_FOR_KEYFRAME.
     */
    private void waitRunning(long timeout){ long end=System.currentTimeMillis()+timeout; EncodedFrameDistributor hub=EncodedFrameDistributor.get(); while(System.currentTimeMillis()<end){ if(cap.firstFrameMs>=0 && state==State.STARTING) state=State.WAITING_FOR_CODEC_CONFIG; if(hub.sps!=null&&hub.pps!=null && state.ordinal()<State.WAITING_FOR_KEYFRAME.ordinal()) state=State.WAITING_FOR_KEYFRAME; if(hub.sps!=null&&hub.pps!=null&&hub.keyFrames>0){state=State.RUNNING; return;} try{Thread.sleep(50);}catch(Exception ignored){} } if(cap.state==DvrGlCaptureController.State.ERROR){state=State.ERROR; lastError=cap.lastError;} else state=State.WAITING_FOR_KEYFRAME; }
    /**
     * Unsynchronized. It waits until the path differs from the value read before the request.
     * Returns whatever path is current at timeout.
     */
    public String snapshot(long timeout) { String old=cap.lastSnapshotPath; cap.requestSnapshot(); long end=System.currentTimeMillis()+timeout; while(System.currentTimeMillis()<end && (cap.lastSnapshotPath==null || cap.lastSnapshotPath.equals("-") || cap.lastSnapshotPath.equals(old))) try{Thread.sleep(50);}catch(Exception ignored){} return cap.lastSnapshotPath; }
    /**
     * Memory is used heap in KiB. Example: 64 MiB total and 16 MiB free give memKb=49152. Uptime
     * is 0 only before the first start.
     */
    public String status(){ return "state="+state+" active="+(active==null?"-":active.slug)+" channel="+(active==null?-1:active.channel)+" refs(rtsp="+rtspRefs+",webrtc="+webrtcRefs+",preview="+previewRefs+",rec="+recordingRefs+") "+cap.status()+" hubConsumers="+EncodedFrameDistributor.get().count()+" hubFrames="+EncodedFrameDistributor.get().frames+" hubKeyframes="+EncodedFrameDistributor.get().keyFrames+" uptimeMs="+(startMs>0? System.currentTimeMillis()-startMs:0)+" threads="+Thread.activeCount()+" memKb="+((Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024)+" err="+lastError; }
    /**
     * Only lastError is escaped. Other strings such as slug and encoderName are inserted as they
     * are.
     */
    public String statusJson(){ return "{\"state\":\""+state+"\",\"activeCamera\":"+(active==null?"null":"\""+active.slug+"\"")+",\"channel\":"+(active==null?-1:active.channel)+",\"rtspRefs\":"+rtspRefs+",\"webrtcRefs\":"+webrtcRefs+",\"previewRefs\":"+previewRefs+",\"recordingRefs\":"+recordingRefs+",\"encoder\":\""+cap.encoderName+"\",\"inputFps\":"+String.format(Locale.US,"%.2f",cap.sourceFps())+",\"outputFps\":"+String.format(Locale.US,"%.2f",cap.encoderFps())+",\"hubConsumers\":"+EncodedFrameDistributor.get().count()+",\"hubFrames\":"+EncodedFrameDistributor.get().frames+",\"hubKeyframes\":"+EncodedFrameDistributor.get().keyFrames+",\"lastError\":"+JSONObject.quote(lastError)+",\"threads\":"+Thread.activeCount()+",\"memoryKb\":"+((Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024)+"}"; }
}
