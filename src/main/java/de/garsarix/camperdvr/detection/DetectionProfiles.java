package de.garsarix.camperdvr.detection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fixed presets for the detection settings. */
public final class DetectionProfiles {
    private DetectionProfiles() {}

    public static JSONArray list() throws Exception {
        JSONArray a = new JSONArray();
        for (String id : new String[]{"eco", "balanced", "sensitive"}) a.put(new JSONObject().put("id", id).put("name", name(id)));
        return a;
    }

    private static String name(String id) {
        return "eco".equals(id) ? "Sparsam" : "sensitive".equals(id) ? "Empfindlich" : "Ausgewogen";
    }

    /** Unknown ids fall back to "balanced", the defaults. */
    public static void apply(DetectionConfig cfg, String profileId) {
        DetectionConfig d = DetectionConfig.defaults();
        String id = "eco".equals(profileId) || "sensitive".equals(profileId) ? profileId : "balanced";
        int fps = d.targetFps; float sens = d.motionSensitivity, pc = d.personConfidence, vc = d.vehicleConfidence, ac = d.animalConfidence; long cool = d.cooldownMs;
        if ("eco".equals(id)) { fps = 1; sens = 0.25f; pc = vc = ac = 0.65f; cool = 60000; }
        else if ("sensitive".equals(id)) { fps = 4; sens = 0.12f; pc = vc = ac = 0.45f; cool = 15000; }
        cfg.profile = id; cfg.targetFps = fps; cfg.motionSensitivity = sens;
        cfg.personConfidence = pc; cfg.vehicleConfidence = vc; cfg.animalConfidence = ac; cfg.cooldownMs = cool;
    }
}
