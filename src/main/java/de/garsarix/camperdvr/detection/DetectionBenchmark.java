/*
 * Times object detection on this device for the nnapi, gpu and cpu_xnnpack delegates, in that
 * order. run() probes the model once, passes it to runDelegate for each delegate, and collects the
 * results as JSON. It then asks select for the stable result with the lowest average. With no
 * model present every delegate is skipped, so the selection is "none".
 */
package de.garsarix.camperdvr.detection;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small on-device runtime benchmark. It never downloads a model and skips when absent. */
public class DetectionBenchmark {
    private final Context ctx;
    public DetectionBenchmark(Context c) { this.ctx = c.getApplicationContext(); }

    public JSONObject run() {
        DetectionModelInfo model = DetectionModelInfo.probe(ctx);
        JSONArray arr = new JSONArray();
        ArrayList<DetectionBenchmarkResult> results = new ArrayList<>();
        for (String d : new String[]{"nnapi", "gpu", "cpu_xnnpack"}) {
            DetectionBenchmarkResult r = runDelegate(d, model);
            results.add(r);
            arr.put(r.json());
        }
        try {
            return new JSONObject()
                .put("model", model.json())
                .put("results", arr)
                .put("selectedDelegate", select(results))
                .put("fallback", "cpu_xnnpack");
        } catch (Exception e) { return new JSONObject(); }
    }

    private DetectionBenchmarkResult runDelegate(String delegate, DetectionModelInfo model) {
        DetectionBenchmarkResult out = new DetectionBenchmarkResult();
        out.delegate = delegate;
        // t0 is taken before the model check and the detector construction, so initMs covers model
        // loading and delegate setup.
        long t0 = SystemClock.elapsedRealtime();
        try {
            if (!model.status.startsWith("model_present")) {
                out.status = "skipped_missing_model";
                out.lastError = "No local .tflite model asset installed under assets/models. No cloud download is performed.";
                return out;
            }
            // A constant synthetic frame: luma bytes stay 0 and every uv byte is 127, so each run
            // sees identical input.
            byte[] y = new byte[300 * 300]; byte[] uv = new byte[300 * 300 * 3]; for (int i=0;i<uv.length;i++) uv[i] = 127;
            DetectionFrame frame = new DetectionFrame(y, uv, 300, 300, 0, "Benchmark", System.currentTimeMillis());
            ArrayList<Long> latencies = new ArrayList<>();
            try (TfliteObjectDetector det = new TfliteObjectDetector(ctx, delegate)) {
                out.initMs = SystemClock.elapsedRealtime() - t0;
                // The first two runs are warm-up and not measured.
                for (int i=0;i<8;i++) { long s=SystemClock.elapsedRealtime(); det.detect(frame, DetectionConfig.defaults()); long e=SystemClock.elapsedRealtime(); if (i>1) latencies.add(e-s); }
            }
            Collections.sort(latencies);
            long sum=0; for (long v : latencies) sum+=v;
            out.avgMs = latencies.isEmpty() ? 0 : sum/(double)latencies.size();
            // With six samples, floor(6*0.95)=5 picks index 5, the slowest; the min keeps the
            // index in range.
            out.p95Ms = latencies.isEmpty() ? 0 : latencies.get(Math.min(latencies.size()-1, (int)Math.floor(latencies.size()*0.95)));
            // Only a fully successful run sets stable, so skipped and failed delegates are never
            // selected.
            out.status = "ok"; out.stable = true;
        } catch (Throwable t) {
            out.status = "error";
            out.lastError = t.getClass().getSimpleName() + ":" + t.getMessage();
        } finally {
            // Runs in finally, even after the early return for a missing model, and measures Java
            // heap in use by the whole process at that moment.
            Runtime rt = Runtime.getRuntime(); out.ramKb = (rt.totalMemory()-rt.freeMemory())/1024;
        }
        return out;
    }

    private String select(ArrayList<DetectionBenchmarkResult> results) {
        DetectionBenchmarkResult best = null;
        for (DetectionBenchmarkResult r : results) {
            if (!r.stable) continue;
            // Strict < keeps the earlier delegate on a tie, following the nnapi, gpu, cpu_xnnpack
            // order.
            if (best == null || r.avgMs < best.avgMs) best = r;
        }
        return best == null ? "none" : best.delegate;
    }
}
