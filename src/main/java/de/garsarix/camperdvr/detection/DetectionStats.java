package de.garsarix.camperdvr.detection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/** Counters of the detection engine; written by the capture and worker threads, read by UI and web. */
public class DetectionStats {
    public volatile long framesReceived, framesAnalyzed, framesDropped, detectionsTotal, eventsCreated;
    public volatile long lastFrameAt, lastDetectionAt, lastEventAt;
    public volatile String activeCamera = "-", monitoringMode = "active_camera", delegate = "none", lastError = "-", thermalState = "unknown";
    public volatile double actualInferenceFps, averageInferenceMs, p95InferenceMs;
    /** Last 100 inference durations and the times they finished (for fps over the last 10 s). */
    private final ArrayDeque<Long> durations = new ArrayDeque<>(), times = new ArrayDeque<>();

    public synchronized void addInference(long ms) {
        framesAnalyzed++;
        long now = System.currentTimeMillis();
        durations.addLast(ms); times.addLast(now);
        while (durations.size() > 100) durations.removeFirst();
        while (!times.isEmpty() && now - times.peekFirst() > 10000) times.removeFirst();
        long sum = 0; ArrayList<Long> s = new ArrayList<>(durations);
        for (long v : s) sum += v;
        Collections.sort(s);
        averageInferenceMs = sum / (double) s.size();
        p95InferenceMs = s.get(Math.min(s.size() - 1, (int) Math.floor(s.size() * 0.95)));
        long span = now - times.peekFirst();
        actualInferenceFps = times.size() < 2 || span <= 0 ? times.size() : (times.size() - 1) * 1000.0 / span;
    }

    public JSONObject json() throws Exception {
        return new JSONObject().put("framesReceived", framesReceived).put("framesAnalyzed", framesAnalyzed).put("framesDropped", framesDropped)
            .put("detectionsTotal", detectionsTotal).put("eventsCreated", eventsCreated).put("lastFrameAt", lastFrameAt)
            .put("lastDetectionAt", lastDetectionAt).put("lastEventAt", lastEventAt).put("activeCamera", activeCamera)
            .put("monitoringMode", monitoringMode).put("delegate", delegate).put("lastError", lastError).put("thermalState", thermalState)
            .put("actualInferenceFps", actualInferenceFps).put("averageInferenceMs", averageInferenceMs).put("p95InferenceMs", p95InferenceMs);
    }
}
