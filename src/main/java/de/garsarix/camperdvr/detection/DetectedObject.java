/*
 * Mutable record for one detection: labels, confidence, camera and channel, timestamp, frame size,
 * box edges, zone ids and track id. json() turns it into JSON with the four edges nested under
 * "boundingBox".
 */
package de.garsarix.camperdvr.detection;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fixed object schema for detections. */
public class DetectedObject {
    public String id;
    public String className;
    public String displayClass;
    public float confidence;
    public String camera;
    public int channel;
    public long timestamp;
    public int frameWidth;
    public int frameHeight;
    public float left, top, right, bottom;
    /**
     * Starts as an empty list, so json() emits [] unless ids are added.
     */
    public ArrayList<String> zoneIds = new ArrayList<>();
    public String trackId;

    public JSONObject json() {
        // A NaN or infinite confidence or edge makes JSONObject.put throw, and the catch then
        // returns an empty object rather than a partial one.
        try {
            return new JSONObject()
                .put("id", id)
                .put("className", className)
                .put("displayClass", displayClass)
                .put("confidence", confidence)
                .put("camera", camera)
                .put("channel", channel)
                .put("timestamp", timestamp)
                .put("frameWidth", frameWidth)
                .put("frameHeight", frameHeight)
                .put("boundingBox", new JSONObject()
                    .put("left", left)
                    .put("top", top)
                    .put("right", right)
                    .put("bottom", bottom))
                .put("zoneIds", new JSONArray(zoneIds))
                .put("trackId", trackId);
        } catch (Exception e) { return new JSONObject(); }
    }
}
