package de.garsarix.camperdvr.ui;

import android.app.Application;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    private static double lum(int c) {
        double[] v = {Color.red(c) / 255.0, Color.green(c) / 255.0, Color.blue(c) / 255.0};
        for (int i = 0; i < 3; i++) v[i] = v[i] <= 0.03928 ? v[i] / 12.92 : Math.pow((v[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * v[0] + 0.7152 * v[1] + 0.0722 * v[2];
    }

    private static double contrast(int a, int b) { double x = lum(a), y = lum(b); return (Math.max(x, y) + 0.05) / (Math.min(x, y) + 0.05); }

    /** "auto" follows the night mode; each palette keeps its text readable (WCAG contrast). */
    @Test public void autoFollowsNightModeAndBothPalettesStayReadable() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("native_settings", 0).edit().putString("theme", "auto").commit();
        for (String q : new String[] {"+night", "+notnight"}) {
            RuntimeEnvironment.setQualifiers(q);
            Theme.sync(app);
            assertEquals(q, "+night".equals(q), Theme.dark);
            for (int bg : new int[] {Theme.BG, Theme.CARD}) {
                assertTrue(q, contrast(Theme.TEXT, bg) >= 7);
                assertTrue(q, contrast(Theme.MUTED, bg) >= 4.5);
                for (int c : new int[] {Theme.DIM, Theme.AMBER, Theme.LIME, Theme.ACCENT, Theme.KICKER, Theme.REC, Theme.WARM}) assertTrue(q, contrast(c, bg) >= 3);
            }
            assertTrue(q, contrast(Theme.ON_ACCENT, Theme.ACCENT) >= 4.5);
        }
    }
}
