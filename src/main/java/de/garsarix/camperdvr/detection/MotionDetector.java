package de.garsarix.camperdvr.detection;

import java.util.HashMap;

/** Frame difference per channel: a pixel changed when it differs by more than sensitivity*255. */
public class MotionDetector {
    private final HashMap<Integer, byte[]> prev = new HashMap<>();

    public synchronized DetectionResult analyze(DetectionFrame f, DetectionConfig cfg) {
        DetectionResult r = new DetectionResult();
        r.camera = f.camera; r.channel = f.channel; r.timestampMs = f.timestampMs; r.rgb = f.rgb;
        r.frameWidth = f.width; r.frameHeight = f.height;
        byte[] g = f.gray, p = prev.get(f.channel);
        if (g == null) return r;
        int n = Math.min(g.length, f.width * f.height);
        if (p != null && p.length == g.length && n > 0) {
            int thr = Math.round(cfg.motionSensitivity * 255), changed = 0;
            for (int i = 0; i < n; i++) if (Math.abs((g[i] & 255) - (p[i] & 255)) > thr) changed++;
            r.motion = changed / (float) n >= cfg.motionMinArea;
        }
        prev.put(f.channel, g.clone());
        return r;
    }

    public synchronized void reset() { prev.clear(); }
}
