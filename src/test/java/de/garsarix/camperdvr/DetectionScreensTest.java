/*
 * Drives the detection and zones screens by tapping labelled views, then checks the detection
 * engine's config, zone store and settings file. Before each test, shared test state is reset and
 * the DVR binding is set up. The first test flips switches, changes the profile, checks the saved
 * JSON and toggles the guard on and off. The second adds two zones, disables one through its
 * dialog and deletes it through the same dialog.
 */
package de.garsarix.camperdvr;

import android.content.DialogInterface;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import de.garsarix.camperdvr.detection.DetectionConfig;
import de.garsarix.camperdvr.detection.DetectionEngine;
import de.garsarix.camperdvr.detection.DetectionZoneStore;

import static de.garsarix.camperdvr.Screens.*;
import static org.junit.Assert.*;

/** Detection and zones screens. */
@RunWith(RobolectricTestRunner.class)
public class DetectionScreensTest {
    @Before public void setUp() { TestSupport.reset(); TestSupport.bindDvr(); }

    @Test public void detectionSwitchesAndProfileChangeAndSaveConfigGuardArms() throws Exception {
        NativeDetectionActivity a = Robolectric.buildActivity(NativeDetectionActivity.class).setup().get();
        DetectionConfig c = DetectionEngine.get(ctx()).config();
        tap(a, "Personen erkennen");
        tap(a, "Heck");
        tap(a, "Sparsam");
        assertFalse(c.detectPersons);
        // Tapping "Heck" clears camera 1; the saved channel list below, [0,2,3], shows channel 1
        // dropped.
        assertFalse(c.camOn(1));
        assertEquals("eco", c.profile);
        // The test expects the eco profile to also set the target rate to 1 fps.
        assertEquals(1, c.targetFps);
        // Reading the file back from the external files dir shows the change was written to disk,
        // not just held in the config.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(ctx().getExternalFilesDir(null), "detection/settings-v1.json").toPath()), "UTF-8"));
        assertFalse(saved.getBoolean("detectPersons"));
        assertEquals("eco", saved.getString("profile"));
        assertEquals("[0,2,3]", saved.getJSONArray("detectChannels").toString());
        tap(a, "Wächter scharf");
        assertTrue(Guard.isArmed(ctx()));
        assertTrue(DetectionEngine.get(ctx()).running());
        // A second tap on the same switch disarms the guard, and the engine must stop running as
        // well.
        tap(a, "Wächter scharf");
        assertFalse(Guard.isArmed(ctx()));
        assertFalse(DetectionEngine.get(ctx()).running());
    }

    @Test public void zonesAddBothToggleAndDeleteOne() throws Exception {
        NativeZonesActivity a = Robolectric.buildActivity(NativeZonesActivity.class).setup().get();
        DetectionZoneStore store = DetectionEngine.get(ctx()).zones();
        tap(a, "Gesamtzone");
        tap(a, "Unterkante ausschließen");
        JSONArray z = store.list();
        assertEquals(2, z.length());
        assertNotNull(text(a, "Zonen · 2"));
        // A filled dot marks an enabled zone; the dialog's positive button disables it, so the
        // same zone is then shown with a hollow dot.
        tap(a, "● Gesamtes Bild");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(byName(store.list(), "Gesamtes Bild").getBoolean("enabled"));
        tap(a, "○ Gesamtes Bild");
        // The negative button on this dialog removes the zone, leaving only the exclude zone and a
        // count of 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        z = store.list();
        assertEquals(1, z.length());
        assertEquals("exclude", z.getJSONObject(0).getString("type"));
        assertNotNull(text(a, "Zonen · 1"));
    }

    private static JSONObject byName(JSONArray a, String name) throws Exception {
        // Returns the first zone whose name matches, or null if there is none; optString gives a
        // non-null value for a missing name, so unnamed entries simply don't match.
        for (int i = 0; i < a.length(); i++) if (name.equals(a.getJSONObject(i).optString("name"))) return a.getJSONObject(i);
        return null;
    }
}
