/*
 * Checks that DetectionZoneStore filters a DetectionResult in place and keeps its zones. With no
 * zones, every object survives. An enabled include zone keeps only listed classes inside it that
 * meet its confidence floor. Exclude zones drop objects that overlap them past a set fraction, and
 * disabled zones change nothing. Fresh store instances then show that upserts, partial updates and
 * deletes are persisted, with the first zone added listed first.
 */
package de.garsarix.camperdvr.detection;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DetectionZoneStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a detection with a normalized box given as left, top, right, bottom. The class name
     * is the display name lowercased, and the camera is always Front.
     */
    private static DetectedObject obj(String cls, float conf, float l, float t, float r, float b) {
        DetectedObject o = new DetectedObject();
        o.displayClass = cls; o.className = cls.toLowerCase(); o.confidence = conf; o.camera = "Front";
        o.left = l; o.top = t; o.right = r; o.bottom = b;
        return o;
    }

    private static DetectionResult result(DetectedObject... os) {
        DetectionResult r = new DetectionResult(); r.camera = "Front"; r.objects.addAll(Arrays.asList(os)); return r;
    }

    @Test public void includeAndExcludeZonesFilterObjects() throws Exception {
        DetectionZoneStore z = new DetectionZoneStore(app);
        // left lies in the include zone's left half. right sits at x 0.7 to 0.9, outside it. weak
        // is under the 0.5 confidence floor, and dog's class is not in the zone's class list, so
        // each of the last three is dropped once zones exist.
        DetectedObject left = obj("Person", 0.8f, 0.1f, 0.1f, 0.3f, 0.5f), right = obj("Person", 0.8f, 0.7f, 0.1f, 0.9f, 0.5f);
        DetectedObject weak = obj("Person", 0.4f, 0.1f, 0.1f, 0.3f, 0.5f), dog = obj("Tier", 0.9f, 0.1f, 0.1f, 0.3f, 0.5f);
        DetectionResult r = result(left, right, weak, dog);
        z.apply(r);
        assertEquals("no zones: all kept", 4, r.objects.size());

        // As the zones screen writes them: left half for persons, the lower band excluded.
        String inc = z.upsert(null, "{\"name\":\"Links\",\"type\":\"include\",\"camera\":\"\",\"classes\":[\"Person\"],\"polygon\":[[0,0],[0.5,0],[0.5,1],[0,1]],\"minimumConfidence\":0.5}").getString("id");
        z.upsert(null, "{\"name\":\"Unterkante\",\"type\":\"exclude\",\"camera\":\"\",\"polygon\":[[0,0.82],[1,0.82],[1,1],[0,1]],\"minimumObjectOverlap\":0.1}");
        // A disabled exclude zone covering the whole frame; if it were applied, nothing would be
        // kept.
        z.upsert(null, "{\"name\":\"Aus\",\"type\":\"exclude\",\"enabled\":false,\"polygon\":[[0,0],[1,0],[1,1],[0,1]]}");
        // low spans y 0.7 to 0.9, so its lower half lies in the band from 0.82 and it is excluded.
        // edge spans 0.5 to 0.83, so 0.01 of its 0.33 height (about 3 %) is in the band, under the
        // 0.1 overlap threshold.
        DetectedObject low = obj("Person", 0.9f, 0.1f, 0.7f, 0.3f, 0.9f), edge = obj("Person", 0.9f, 0.1f, 0.5f, 0.3f, 0.83f);
        r = result(left, right, weak, dog, low, edge);
        z.apply(r);
        assertEquals(Arrays.asList(left, edge), r.objects); // edge: only 3 % of its box in the band
        // A kept object records the ids of the include zones it matched.
        assertEquals(Arrays.asList(inc), left.zoneIds);

        // Upserting with an existing id and only enabled changes that field alone; the name
        // survives, as the reload below checks.
        z.upsert(inc, "{\"enabled\":false}");
        // With the only include zone disabled, right is kept again. The band still excludes low.
        r = result(left, right, low);
        z.apply(r);
        assertEquals(Arrays.asList(left, right), r.objects);
        assertTrue(left.zoneIds.isEmpty());

        // New instances read the saved zones, so the changes outlived the store object that made
        // them.
        JSONArray again = new DetectionZoneStore(app).list();
        assertEquals(3, again.length());
        JSONObject first = again.getJSONObject(0);
        assertEquals(inc, first.getString("id"));
        assertFalse(first.getBoolean("enabled"));
        assertEquals("Links", first.getString("name"));
        assertTrue(new DetectionZoneStore(app).delete(inc));
        assertEquals(2, new DetectionZoneStore(app).list().length());
    }
}
