/*
 * Builds one JSON snapshot from the DetectionEngine singleton (status, settings, stats, model,
 * zones, clip prebuffer), the privacy report, the profile list, and the media library's event and
 * storage figures.
 */
package de.garsarix.camperdvr.detection;

import android.content.Context;

import de.garsarix.camperdvr.recording.RecordingIndex;
import de.garsarix.camperdvr.web.MediaLibrary;

import org.json.JSONObject;

/** Read-only diagnostic bundle of detection state, events and storage. */
public final class DetectionDiagnostics {
    public static JSONObject json(Context ctx, MediaLibrary lib, RecordingIndex idx) {
        // Any exception drops the whole snapshot in favour of an object whose only key, "error",
        // holds the exception text; if even that fails, an empty object is returned.
        try {
            DetectionEngine eng = DetectionEngine.get(ctx);
            return new JSONObject()
                .put("generatedAt", System.currentTimeMillis())
                .put("status", eng.statusJson())
                .put("settings", eng.config().json())
                .put("stats", eng.stats().json())
                .put("model", eng.modelInfoJson())
                .put("privacy", DetectionPrivacyReport.json())
                .put("profiles", DetectionProfiles.list())
                .put("zones", eng.zones().list())
                .put("clipPrebuffer", eng.clipStatusJson())
                .put("events", lib.eventsStatsJson())
                .put("storage", lib.storageJson(idx));
        } catch (Exception e) {
            try { return new JSONObject().put("error", e.toString()); } catch (Exception ignored) {}
            return new JSONObject();
        }
    }
}
