/*
 * Runs frame analysis for detection as one shared instance. Camera code pushes frames into
 * onDetectionFrame, which drops a frame when detection is off, stopped, paused, off for its
 * channel or over the scheduler's rate. Frames that pass go to a two-slot queue. A daemon worker,
 * started lazily, drains the queue, runs motion analysis and, when allowed, the object detector,
 * applies zones and hands each result to the event coordinator. The config object is loaded once
 * and changed in place, so callers edit config() fields and persist them with saveConfig(),
 * start() or stop(). Counters live in one stats object that statusJson reads.
 */
package de.garsarix.camperdvr.detection;

import android.content.Context;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class DetectionEngine implements DetectionFrameSource {
    private static DetectionEngine sharedInstance;
    private final Context ctx; private final DetectionConfig config=DetectionConfig.defaults(); private final DetectionStats stats=new DetectionStats(); private final DetectionConfigStore configStore;
    /**
     * objectDetector starts as a no-op and is replaced by tryLoadDetector; lastBenchmark stays
     * null until benchmarkJson runs.
     */
    private final MotionDetector motion=new MotionDetector(); private final DetectionZoneStore zones; private final DetectionScheduler scheduler=new DetectionScheduler(); private ObjectDetector objectDetector=new NoOpObjectDetector(); private JSONObject lastBenchmark=null;
    /**
     * A pausedUntilMs of 0 means the pause has no end time and lasts until resume; a positive
     * value is a wall-clock deadline that pausedNow checks.
     */
    private final AtomicBoolean running=new AtomicBoolean(false); private final AtomicBoolean paused=new AtomicBoolean(false); private final AtomicBoolean busy=new AtomicBoolean(false); private volatile long pausedUntilMs=0;
    private volatile DetectionResult lastResult; private final DetectionEventCoordinator events;
    /**
     * Holds at most two pending frames so the worker works on recent input; onDetectionFrame
     * evicts the oldest frame when the queue is full.
     */
    private final ArrayBlockingQueue<DetectionFrame> detQ=new ArrayBlockingQueue<DetectionFrame>(2);
    /**
     * The worker loops while detWorkerRun is true; stop clears it and interrupts the thread, and
     * ensureWorker sets it again when it creates a new thread.
     */
    private Thread detWorker; private volatile boolean detWorkerRun=false;

    /**
     * Runs on the worker thread. Object detection runs only if it is enabled, the model is loaded,
     * and either motion was found or motion gating is off; zones and detection counts change only
     * in that branch. An exception is stored as lastError and skips the rest of that frame's
     * steps.
     */
    private void analyzeFrame(DetectionFrame f){
        long started=System.currentTimeMillis();
        try{
            DetectionResult r=motion.analyze(f, config);
            if(config.objectDetectionEnabled&&(r.motion||!config.motionEnabled)&&objectDetector.loaded()){
                r.objects.addAll(objectDetector.detect(f, config));
                zones.apply(r); stats.detectionsTotal+=r.objects.size(); if(!r.objects.isEmpty()) stats.lastDetectionAt=started;
            }
            lastResult=r;
            int created=events.onResult(r,config);
            if(created>0){stats.eventsCreated+=created; stats.lastEventAt=started;}
            // The time measured here covers motion analysis, detection and event handling, not
            // only model inference.
            stats.addInference(System.currentTimeMillis()-started);
        }catch(Exception e){stats.lastError=e.toString();}
    }
    /**
     * Creates a worker only when none exists or the previous one has ended, so a call per frame
     * costs one alive check. The 500 ms poll timeout lets the loop see detWorkerRun turn false. An
     * interrupt ends the loop at once; any other throwable is recorded and the loop goes on.
     */
    private synchronized void ensureWorker(){ if(detWorker!=null&&detWorker.isAlive())return; detWorkerRun=true;
        detWorker=new Thread(new Runnable(){public void run(){ while(detWorkerRun){ try{ DetectionFrame f=detQ.poll(500,TimeUnit.MILLISECONDS); if(f!=null)analyzeFrame(f);}catch(InterruptedException ie){break;}catch(Throwable t){stats.lastError=t.toString();} } }},"detection-worker");
        detWorker.setDaemon(true); detWorker.start(); }
    /**
     * Keeps the application context so the singleton holds no activity. Config is loaded before
     * the enabled check, so a saved enabled flag starts detection right away.
     */
    private DetectionEngine(Context ctx){this.ctx=ctx.getApplicationContext(); configStore=new DetectionConfigStore(this.ctx); configStore.load(config); events=new DetectionEventCoordinator(this.ctx); zones=new DetectionZoneStore(this.ctx); tryLoadDetector("cpu_xnnpack"); if(config.enabled)start();}
    public static synchronized DetectionEngine get(Context c){if(sharedInstance==null)sharedInstance=new DetectionEngine(c);return sharedInstance;}
    /**
     * Clears an expired snooze on first check: with pausedUntilMs one millisecond in the past,
     * both fields reset and false is returned. A pausedUntilMs of 0 leaves a manual pause in
     * place.
     */
    private boolean pausedNow(){if(pausedUntilMs>0&&System.currentTimeMillis()>=pausedUntilMs){pausedUntilMs=0;paused.set(false);}return paused.get();}
    /**
     * On failure the no-op detector is installed and stats.delegate keeps its earlier value, so
     * status shows the last delegate that loaded.
     */
    private synchronized void tryLoadDetector(String delegate){ try{ objectDetector=new TfliteObjectDetector(ctx,delegate); stats.delegate=delegate; }catch(Exception e){ objectDetector=new NoOpObjectDetector(); stats.lastError="model load failed: "+e.getClass().getSimpleName()+":"+e.getMessage(); } }
    /**
     * Blocks the caller while the benchmark runs. A selected delegate of "none" keeps the current
     * detector; any other value reloads the model with that delegate.
     */
    public synchronized JSONObject benchmarkJson(){ lastBenchmark=new DetectionBenchmark(ctx).run(); String d=lastBenchmark.optString("selectedDelegate","cpu_xnnpack"); if(!"none".equals(d)) tryLoadDetector(d); return lastBenchmark; }
    public synchronized JSONObject lastBenchmarkJson(){return lastBenchmark==null?new JSONObject():lastBenchmark;}
    public JSONObject modelInfoJson(){return DetectionModelInfo.probe(ctx).json();}
    public DetectionConfig config(){return config;}
    public void reloadConfig(){configStore.load(config);}
    public void saveConfig(){configStore.save(config);}
    /**
     * Does not start the worker thread; onDetectionFrame creates it on the first frame it accepts.
     */
    public void start(){configStore.save(config);running.set(true);paused.set(false);scheduler.reset();motion.reset();events.start();}
    /**
     * The queue is not cleared, so frames still in it can be handled by the next worker.
     */
    public void stop(){configStore.save(config);running.set(false);paused.set(false);motion.reset();events.stop(); detWorkerRun=false; if(detWorker!=null)detWorker.interrupt();}
    public void pause(){paused.set(true);pausedUntilMs=0;}
    /**
     * Minutes are clamped to 1..1440: snooze(0) pauses for 60000 ms, and snooze(5000) pauses for
     * 1440*60000 = 86400000 ms.
     */
    public void snooze(long minutes){paused.set(true);pausedUntilMs=System.currentTimeMillis()+Math.max(1,Math.min(1440,minutes))*60000L;}
    public void resume(){paused.set(false);pausedUntilMs=0;}
    public boolean running(){return running.get();} public DetectionStats stats(){return stats;} public DetectionResult lastResult(){return lastResult;}
    public DetectionZoneStore zones(){return zones;}
    @Override public void onDetectionFrame(DetectionFrame f){
        // These fields update for every incoming frame, including frames dropped below.
        stats.framesReceived++; stats.lastFrameAt=System.currentTimeMillis(); stats.activeCamera=f.camera; stats.monitoringMode=config.monitoringMode;
        if(!config.enabled||!running.get()||pausedNow()){stats.framesDropped++;return;}
        if(!config.camOn(f.channel)){stats.framesDropped++;return;}
        long now=System.currentTimeMillis();
        // Each frame the scheduler rejects at the target rate counts as a drop.
        if(!scheduler.shouldAnalyze(now,config.targetFps)){stats.framesDropped++;return;}
        ensureWorker();
        if(!detQ.offer(f)){detQ.poll();detQ.offer(f);} // Warteschlange voll: aeltesten Frame verwerfen, neuesten behalten
    }
    /**
     * Any exception while building, such as a non-finite double that JSONObject rejects, returns
     * an empty object instead of a partial one.
     */
    public JSONObject statusJson(){try{return new JSONObject().put("detectionEnabled",config.enabled).put("serviceRunning",running()).put("paused",pausedNow()).put("pausedUntilMs",pausedUntilMs).put("modelLoaded",objectDetector.loaded()).put("modelName",objectDetector.modelName()).put("modelVersion",objectDetector.modelVersion()).put("runtime",objectDetector.runtime()).put("delegate",stats.delegate).put("activeCamera",stats.activeCamera).put("monitoringMode",config.monitoringMode).put("inputResolution",config.inputWidth+"x"+config.inputHeight).put("targetInferenceFps",config.targetFps).put("actualInferenceFps",stats.actualInferenceFps).put("averageInferenceMs",stats.averageInferenceMs).put("p95InferenceMs",stats.p95InferenceMs).put("framesReceived",stats.framesReceived).put("framesAnalyzed",stats.framesAnalyzed).put("framesDropped",stats.framesDropped).put("detectionsTotal",stats.detectionsTotal).put("eventsCreated",stats.eventsCreated).put("lastDetectionAt",stats.lastDetectionAt).put("lastEventAt",stats.lastEventAt).put("thermalState",stats.thermalState).put("lastError",stats.lastError).put("lastResult",lastResult==null?JSONObject.NULL:lastResult.json());}catch(Exception e){return new JSONObject();}}
    public File eventClipFile(String id){return events.clipFile(id);} public File eventClipMp4(String id){return events.clipMp4(id);} public JSONObject clipStatusJson(){return events.clipStatus();} public boolean testTelegram(){return events.testTelegram();} public boolean testVideo(String id){return events.testVideo(id);}
}
