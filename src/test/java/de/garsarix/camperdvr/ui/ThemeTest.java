/*
 * Checks that Theme.sync, with the stored theme set to auto, sets Theme.BG from the current
 * night-mode qualifier and switches palettes when the qualifier changes.
 */
package de.garsarix.camperdvr.ui;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    /** "auto" follows the night mode: the dark palette at night, the light one by day. */
    @Test public void autoFollowsNightMode() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so sync reads the new value.
        app.getSharedPreferences("native_settings", 0).edit().putString("theme", "auto").commit();
        RuntimeEnvironment.setQualifiers("+night");
        Theme.sync(app);
        assertEquals(0xFF0B0F14, Theme.BG);
        RuntimeEnvironment.setQualifiers("+notnight");
        Theme.sync(app);
        assertEquals(0xFFF3F5F8, Theme.BG);
    }
}
