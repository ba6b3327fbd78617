package de.garsarix.camperdvr.ui;

import android.content.Context;
import android.content.res.Configuration;

/** Farben der nativen Oberfläche; sync() setzt sie je nach Einstellung "theme" (dark/light/auto). */
public final class Theme {
    private Theme() {}

    // Nicht final: sync() weist sie neu zu, die Fabriken lesen sie beim Aufruf.
    public static int BG, RAIL, CARD, GLASS, RIPPLE;
    public static int TEXT, MUTED, DIM, AMBER, LIME, ACCENT, ON_ACCENT, HAIR, HAIRLN, KICKER, INK1, REC, WARM;

    static { apply(true); }

    public static void sync(Context c) {
        String t = c.getSharedPreferences("native_settings", Context.MODE_PRIVATE).getString("theme", "dark");
        boolean d = !"light".equals(t);
        // "auto" folgt dem Nachtmodus der Konfiguration (Fahrzeuglicht).
        if ("auto".equals(t)) d = (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        apply(d);
    }

    private static void apply(boolean d) {
        if (d) {
            BG = 0xFF0B0F14; RAIL = 0xFF070A0E; CARD = 0xFF141A22; GLASS = 0x1FFFFFFF; RIPPLE = 0x33FFFFFF;
            TEXT = 0xFFE8EEF5; MUTED = 0xFF9AA7B5; DIM = 0xFF76828F; AMBER = 0xFFFFB547; LIME = 0xFFA3E635;
            ACCENT = 0xFF38BDF8; ON_ACCENT = 0xFF04121B; HAIR = 0xFF323D4A; HAIRLN = 0xFF1F2731;
            KICKER = 0xFF7DD3FC; INK1 = 0xFF05080B; REC = 0xFFF25555; WARM = 0xFFFF8A65;
        } else {
            BG = 0xFFF3F5F8; RAIL = 0xFFE4E9EF; CARD = 0xFFFFFFFF; GLASS = 0x14000000; RIPPLE = 0x22000000;
            TEXT = 0xFF111827; MUTED = 0xFF4B5563; DIM = 0xFF646C78; AMBER = 0xFFA84D06; LIME = 0xFF3B6E0C;
            ACCENT = 0xFF0369A1; ON_ACCENT = 0xFFFFFFFF; HAIR = 0xFFCBD2DA; HAIRLN = 0xFFDDE2E8;
            KICKER = 0xFF0369A1; INK1 = 0xFFDDE3EA; REC = 0xFFC81E1E; WARM = 0xFFB93C0B;
        }
    }

    public static int dp(Context c, float dp) { return Math.round(dp * c.getResources().getDisplayMetrics().density); }
}
