/*
 * Holds detection settings, with defaults set by the field initializers. json() produces output,
 * and patch() makes partial updates from a request body. patch() changes only the keys present,
 * clamps fps, confidences and durations, and uses the same key names as json(). delegate,
 * inputWidth and inputHeight appear in the output but are never patched.
 */
package de.garsarix.camperdvr.detection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetectionConfig {
    public boolean enabled = false;
    public boolean motionEnabled = true;
    public boolean objectDetectionEnabled = false;
    public boolean detectPersons = true, detectVehicles = true, detectAnimals = true;
    public boolean notificationsEnabled = false;
    public boolean showBoxes = true;
    public boolean telegramEnabled = true;
    /**
     * Flags indexed by channel 0–3; json() reports the indices of the true ones as
     * "detectChannels".
     */
    public boolean[] detectCam = {true,true,true,true};
    public String monitoringMode = "active_camera";
    public String profile = "balanced";
    public String delegate = "none";
    public int inputWidth = 300, inputHeight = 300;
    public int targetFps = 2;
    public float motionSensitivity = 0.18f;
    public float motionMinArea = 0.015f;
    public float personConfidence = 0.55f;
    public float vehicleConfidence = 0.55f;
    public float animalConfidence = 0.50f;
    public long minDurationMs = 900;
    public long cooldownMs = 30000;

    /**
     * Returns a fresh instance on each call, so callers may mutate it without affecting others.
     */
    public static DetectionConfig defaults() { return new DetectionConfig(); }
    /**
     * Indexes outside 0–3 count as enabled, e.g. camOn(-1) and camOn(4) both return true.
     */
    public boolean camOn(int index) { return index >= 0 && index <= 3 ? detectCam[index] : true; }
    public JSONObject json() {
        try { return new JSONObject()
            .put("enabled", enabled).put("motionEnabled", motionEnabled).put("objectDetectionEnabled", objectDetectionEnabled)
            .put("detectPersons", detectPersons).put("detectVehicles", detectVehicles).put("detectAnimals", detectAnimals)
            .put("notificationsEnabled", notificationsEnabled)
            .put("telegramEnabled", telegramEnabled)
            .put("monitoringMode", monitoringMode).put("profile", profile).put("delegate", delegate)
            .put("inputWidth", inputWidth).put("inputHeight", inputHeight)
            .put("targetFps", targetFps).put("motionSensitivity", motionSensitivity).put("motionMinArea", motionMinArea)
            .put("personConfidence", personConfidence).put("vehicleConfidence", vehicleConfidence).put("animalConfidence", animalConfidence)
            .put("minDurationMs", minDurationMs).put("cooldownMs", cooldownMs).put("detectChannels", detectChannels()).put("showBoxes", showBoxes); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Example: flags {true,false,true,false} give [0,2].
     */
    private JSONArray detectChannels(){ JSONArray a=new JSONArray(); for(int i=0;i<4;i++) if(detectCam[i]) a.put(i); return a; }

    public void patch(String body) throws JSONException {
        // A null or empty body becomes "{}" and changes nothing. Malformed JSON or a wrongly typed
        // value throws, and any fields set before it stay changed.
        JSONObject req = new JSONObject(body == null || body.length() == 0 ? "{}" : body);
        if (req.has("enabled")) enabled = req.getBoolean("enabled");
        if (req.has("motionEnabled")) motionEnabled = req.getBoolean("motionEnabled");
        if (req.has("objectDetectionEnabled")) objectDetectionEnabled = req.getBoolean("objectDetectionEnabled");
        if (req.has("detectPersons")) detectPersons = req.getBoolean("detectPersons");
        if (req.has("detectVehicles")) detectVehicles = req.getBoolean("detectVehicles");
        if (req.has("detectAnimals")) detectAnimals = req.getBoolean("detectAnimals");
        if (req.has("notificationsEnabled")) notificationsEnabled = req.getBoolean("notificationsEnabled");
        if (req.has("telegramEnabled")) telegramEnabled = req.getBoolean("telegramEnabled");
        if (req.has("showBoxes")) showBoxes = req.getBoolean("showBoxes");
        if (req.has("monitoringMode")) monitoringMode = req.getString("monitoringMode");
        if (req.has("profile")) profile = req.getString("profile");
        // Clamped to 1–5, e.g. 10 becomes 5 and 0 becomes 1.
        if (req.has("targetFps")) targetFps = Math.max(1, Math.min(5, req.getInt("targetFps")));
        // Both motion values are taken as given, without clamping.
        if (req.has("motionSensitivity")) motionSensitivity = (float)req.getDouble("motionSensitivity");
        if (req.has("motionMinArea")) motionMinArea = (float)req.getDouble("motionMinArea");
        // Confidences clamp to 0.05–0.95, e.g. 1.2 becomes 0.95.
        if (req.has("personConfidence")) personConfidence = (float)Math.max(0.05, Math.min(0.95, req.getDouble("personConfidence")));
        if (req.has("vehicleConfidence")) vehicleConfidence = (float)Math.max(0.05, Math.min(0.95, req.getDouble("vehicleConfidence")));
        if (req.has("animalConfidence")) animalConfidence = (float)Math.max(0.05, Math.min(0.95, req.getDouble("animalConfidence")));
        // Cooldown is at least 1000 ms, e.g. 200 becomes 1000; minDurationMs only rejects
        // negatives.
        if (req.has("cooldownMs")) cooldownMs = Math.max(1000, req.getLong("cooldownMs"));
        if (req.has("minDurationMs")) minDurationMs = Math.max(0, req.getLong("minDurationMs"));
        if (req.has("detectChannels")) {
            JSONArray a = req.getJSONArray("detectChannels");
            // The list replaces every flag. All four are cleared first, then the in-range entries
            // are set, so [1,7] enables only channel 1 and [] disables all. Duplicates are
            // harmless.
            for(int i=0;i<4;i++) detectCam[i]=false;
            for(int i=0;i<a.length();i++){int x=a.getInt(i); if(x>=0&&x<4) detectCam[x]=true;}
        }
    }
}
