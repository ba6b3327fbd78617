/*
 * One delegate's benchmark outcome; json() renames avgMs and p95Ms to averageInferenceMs and
 * p95InferenceMs.
 */
package de.garsarix.camperdvr.detection;

import org.json.JSONObject;

public class DetectionBenchmarkResult {
    /**
     * Only lastError has a default ("-"); delegate and status stay null until set.
     */
    public String delegate, status, lastError = "-";
    public long initMs, ramKb;
    public double avgMs, p95Ms;
    public boolean stable = false;
    public JSONObject json() {
        try { return new JSONObject().put("delegate", delegate).put("status", status).put("initMs", initMs).put("averageInferenceMs", avgMs).put("p95InferenceMs", p95Ms).put("ramKb", ramKb).put("stable", stable).put("lastError", lastError); } catch(Exception e){ return new JSONObject(); }
    }
}
