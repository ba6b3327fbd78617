package de.garsarix.camperdvr.detection;

/** Lets at most targetFps frames a second through to analysis. */
public class DetectionScheduler {
    private long last = Long.MIN_VALUE / 2;

    public synchronized boolean shouldAnalyze(long nowMs, int targetFps) {
        long gap = 1000L / Math.max(1, targetFps);
        if (nowMs - last < gap) return false;
        last = nowMs;
        return true;
    }

    public synchronized void reset() { last = Long.MIN_VALUE / 2; }
}
