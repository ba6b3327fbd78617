package de.garsarix.camperdvr.detection;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Include/exclude zones in normalised 0..1 coordinates, kept in detection/zones-v1.json. Without an
 * enabled include zone the whole frame counts.
 */
public class DetectionZoneStore {
    private final File file, tmp;
    private JSONArray zones = new JSONArray();

    public DetectionZoneStore(Context ctx) {
        File dir = new File(ctx.getExternalFilesDir(null), "detection");
        dir.mkdirs();
        file = new File(dir, "zones-v1.json");
        tmp = new File(dir, "zones-v1.json.tmp");
        try {
            if (file.exists()) {
                byte[] b = new byte[(int) file.length()];
                try (FileInputStream in = new FileInputStream(file)) { int o = 0, n; while (o < b.length && (n = in.read(b, o, b.length - o)) > 0) o += n; }
                zones = new JSONObject(new String(b, "UTF-8")).optJSONArray("zones");
                if (zones == null) zones = new JSONArray();
            }
        } catch (Exception e) { zones = new JSONArray(); }
    }

    public synchronized JSONArray list() throws Exception { return new JSONArray(zones.toString()); }

    /** id null creates a zone with a new id; otherwise only the keys in the body are merged into it. */
    public synchronized JSONObject upsert(String id, String body) throws Exception {
        JSONObject in = new JSONObject(body == null || body.length() == 0 ? "{}" : body);
        JSONObject z = id == null ? null : find(id);
        if (z == null) {
            z = new JSONObject().put("id", id != null ? id : "zone-" + UUID.randomUUID().toString().substring(0, 8))
                .put("type", "include").put("camera", "").put("enabled", true).put("minimumConfidence", 0.55)
                .put("minimumObjectOverlap", 0.1).put("polygon", new JSONArray("[[0,0],[1,0],[1,1],[0,1]]"));
            zones.put(z);
        }
        for (Iterator<String> k = in.keys(); k.hasNext(); ) { String key = k.next(); if (!"id".equals(key)) z.put(key, in.get(key)); }
        z.put("updatedAt", System.currentTimeMillis());
        save();
        return new JSONObject(z.toString());
    }

    public synchronized boolean delete(String id) {
        for (int i = 0; i < zones.length(); i++) {
            JSONObject z = zones.optJSONObject(i);
            if (z != null && id != null && id.equals(z.optString("id"))) { zones.remove(i); save(); return true; }
        }
        return false;
    }

    /**
     * Keeps an object when no enabled include zone applies or its box overlaps one (camera, classes,
     * minimumConfidence); drops it when an enabled exclude zone covers minimumObjectOverlap of its box.
     */
    public synchronized void apply(DetectionResult r) {
        ArrayList<JSONObject> inc = new ArrayList<>(), exc = new ArrayList<>();
        for (int i = 0; i < zones.length(); i++) {
            JSONObject z = zones.optJSONObject(i);
            if (z == null || !z.optBoolean("enabled", true) || !camMatch(z, r.camera, r.channel)) continue;
            ("exclude".equals(z.optString("type", "include")) ? exc : inc).add(z);
        }
        for (Iterator<DetectedObject> it = r.objects.iterator(); it.hasNext(); ) {
            DetectedObject o = it.next();
            o.zoneIds.clear();
            boolean drop = false;
            for (JSONObject z : exc) if (classMatch(z, o) && overlap(z, o) >= z.optDouble("minimumObjectOverlap", 0.1)) { drop = true; break; }
            if (!drop && !inc.isEmpty()) {
                for (JSONObject z : inc)
                    if (classMatch(z, o) && o.confidence >= z.optDouble("minimumConfidence", 0.55) && overlap(z, o) > 0) o.zoneIds.add(z.optString("id"));
                drop = o.zoneIds.isEmpty();
            }
            if (drop) it.remove();
        }
    }

    private JSONObject find(String id) {
        for (int i = 0; i < zones.length(); i++) { JSONObject z = zones.optJSONObject(i); if (z != null && id.equals(z.optString("id"))) return z; }
        return null;
    }

    private static boolean camMatch(JSONObject z, String camera, int channel) {
        String c = z.optString("camera", "");
        return c.length() == 0 || c.equalsIgnoreCase(camera) || c.equals(String.valueOf(channel));
    }

    private static boolean classMatch(JSONObject z, DetectedObject o) {
        JSONArray a = z.optJSONArray("classes");
        if (a == null) return true;
        for (int i = 0; i < a.length(); i++) if (a.optString(i).equalsIgnoreCase(o.displayClass) || a.optString(i).equalsIgnoreCase(o.className)) return true;
        return false;
    }

    /** Share of the object's box inside the zone polygon (polygon clipped to the box, shoelace area). */
    static double overlap(JSONObject z, DetectedObject o) {
        double bw = o.right - o.left, bh = o.bottom - o.top;
        if (bw <= 0 || bh <= 0) return 0;
        JSONArray p = z.optJSONArray("polygon");
        if (p == null || p.length() < 3) return 1;
        ArrayList<double[]> poly = new ArrayList<>();
        for (int i = 0; i < p.length(); i++) { JSONArray pt = p.optJSONArray(i); if (pt != null) poly.add(new double[]{pt.optDouble(0), pt.optDouble(1)}); }
        poly = clip(poly, 0, o.left, true); poly = clip(poly, 0, o.right, false);
        poly = clip(poly, 1, o.top, true); poly = clip(poly, 1, o.bottom, false);
        double a = 0;
        for (int i = 0; i < poly.size(); i++) { double[] s = poly.get(i), e = poly.get((i + 1) % poly.size()); a += s[0] * e[1] - e[0] * s[1]; }
        return Math.abs(a) / 2 / (bw * bh);
    }

    /** Sutherland-Hodgman against one box edge: axis 0 = x, 1 = y; min keeps values >= v, else <= v. */
    private static ArrayList<double[]> clip(ArrayList<double[]> in, int axis, double v, boolean min) {
        ArrayList<double[]> out = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            double[] s = in.get(i), e = in.get((i + 1) % in.size());
            boolean sIn = min ? s[axis] >= v : s[axis] <= v, eIn = min ? e[axis] >= v : e[axis] <= v;
            if (sIn) out.add(s);
            if (sIn != eIn) {
                double t = (v - s[axis]) / (e[axis] - s[axis]);
                out.add(new double[]{s[0] + t * (e[0] - s[0]), s[1] + t * (e[1] - s[1])});
            }
        }
        return out;
    }

    private void save() {
        try {
            byte[] b = new JSONObject().put("schemaVersion", 1).put("zones", zones).put("savedAt", System.currentTimeMillis()).toString().getBytes("UTF-8");
            try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(b); out.flush(); out.getFD().sync(); }
            if (file.exists()) file.delete();
            tmp.renameTo(file);
        } catch (Exception ignored) {}
    }
}
