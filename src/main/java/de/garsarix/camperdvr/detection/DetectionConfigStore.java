/*
 * Persists a DetectionConfig as JSON in "detection/settings-v1.json" under the app's external
 * files directory. save() writes and syncs a .tmp file, then replaces the main file. load() first
 * recovers a leftover .tmp when the main file is missing, then lays the stored values over the
 * config it is given. Both swallow all exceptions, so callers learn nothing of failures.
 */
package de.garsarix.camperdvr.detection;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetectionConfigStore {
    private final File file;
    private final File tmp;

    public DetectionConfigStore(Context ctx) {
        File dir = new File(ctx.getExternalFilesDir(null), "detection");
        dir.mkdirs();
        file = new File(dir, "settings-v1.json");
        tmp = new File(dir, "settings-v1.json.tmp");
    }

    public void load(DetectionConfig c) {
        try {
            if (!file.exists()) tmp.renameTo(file);   // a save that stopped between delete and rename
            if (!file.exists()) return;
            // The buffer is sized from the file length at this moment and filled by a single read
            // call.
            byte[] b = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) { in.read(b); }
            JSONObject o = new JSONObject(new String(b, "UTF-8"));
            // Each opt call falls back to the current field, so absent keys keep their values; a
            // file holding only {"targetFps":3} changes just targetFps. Values are applied as
            // stored, without the clamps patch() uses. delegate and the input size are read here,
            // though patch() never sets them.
            c.enabled = o.optBoolean("enabled", c.enabled);
            c.motionEnabled = o.optBoolean("motionEnabled", c.motionEnabled);
            c.objectDetectionEnabled = o.optBoolean("objectDetectionEnabled", c.objectDetectionEnabled);
            c.detectPersons = o.optBoolean("detectPersons", c.detectPersons);
            c.detectVehicles = o.optBoolean("detectVehicles", c.detectVehicles);
            c.detectAnimals = o.optBoolean("detectAnimals", c.detectAnimals);
            c.notificationsEnabled = o.optBoolean("notificationsEnabled", c.notificationsEnabled);
            c.telegramEnabled = o.optBoolean("telegramEnabled", c.telegramEnabled);
            c.showBoxes = o.optBoolean("showBoxes", c.showBoxes);
            c.monitoringMode = o.optString("monitoringMode", c.monitoringMode);
            c.profile = o.optString("profile", c.profile);
            c.delegate = o.optString("delegate", c.delegate);
            c.inputWidth = o.optInt("inputWidth", c.inputWidth);
            c.inputHeight = o.optInt("inputHeight", c.inputHeight);
            c.targetFps = o.optInt("targetFps", c.targetFps);
            c.motionSensitivity = (float) o.optDouble("motionSensitivity", c.motionSensitivity);
            c.motionMinArea = (float) o.optDouble("motionMinArea", c.motionMinArea);
            c.personConfidence = (float) o.optDouble("personConfidence", c.personConfidence);
            c.vehicleConfidence = (float) o.optDouble("vehicleConfidence", c.vehicleConfidence);
            c.animalConfidence = (float) o.optDouble("animalConfidence", c.animalConfidence);
            c.minDurationMs = o.optLong("minDurationMs", c.minDurationMs);
            c.cooldownMs = o.optLong("cooldownMs", c.cooldownMs);
            if (o.has("detectChannels")) {
                // optJSONArray gives null for a non-array value, which leaves the flags as they
                // are. An array replaces all four flags, and non-numeric or out-of-range entries
                // are skipped.
                JSONArray a = o.optJSONArray("detectChannels");
                if (a != null) {
                    for (int i = 0; i < 4; i++) c.detectCam[i] = false;
                    for (int i = 0; i < a.length(); i++) {
                        int x = a.optInt(i, -1);
                        if (x >= 0 && x < 4) c.detectCam[x] = true;
                    }
                }
            }
        } catch (Exception ignored) {
            // An unreadable or corrupt settings file leaves the current values in place.
        }
    }

    public void save(DetectionConfig c) {
        try {
            JSONObject o = c.json();
            // savedAt goes only into the file; load() never reads it back.
            o.put("savedAt", System.currentTimeMillis());
            byte[] b = o.toString().getBytes("UTF-8");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(b);
                out.flush();
                // Syncing before the delete means the new content is on disk before the old file
                // disappears.
                out.getFD().sync();
            }
            // Delete then rename is not atomic; there is a short window where only tmp exists, and
            // load() then takes the tmp.
            if (file.exists()) file.delete();
            tmp.renameTo(file);
        } catch (Exception ignored) {
            // Saving is best-effort; failures are ignored.
        }
    }
}
