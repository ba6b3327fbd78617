package de.garsarix.camperdvr.detection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** One analysed frame: motion flag, objects found (after zones), and the frame for the snapshot. */
public class DetectionResult {
    public boolean motion;
    public final List<DetectedObject> objects = new ArrayList<>();
    public String camera;
    public int channel;
    public long timestampMs;
    public byte[] rgb;
    public int frameWidth, frameHeight;

    /** The frame bytes are left out. */
    public JSONObject json() throws Exception {
        JSONArray a = new JSONArray();
        for (DetectedObject o : objects) a.put(o.json());
        return new JSONObject().put("camera", camera).put("channel", channel).put("timestamp", timestampMs).put("motion", motion)
            .put("frameWidth", frameWidth).put("frameHeight", frameHeight).put("objects", a);
    }
}
