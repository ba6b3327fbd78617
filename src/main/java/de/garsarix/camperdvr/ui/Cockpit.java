package de.garsarix.camperdvr.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.garsarix.camperdvr.R;

/** Cockpit-Rahmen (Navigationsleiste, Topbar, Inhalt) und Bausteine; Textgrößen in px. */
public final class Cockpit {
    private Cockpit() {}

    /** Navigationsziel: 0 Live, 1 Medien, 2 Events, 3 KI, 4 Speicher, 5 Setup. */
    public interface Nav { void onNav(int index); }

    public static final class Frame {
        public View root;
        public LinearLayout topbar;
        public FrameLayout content;
    }

    private static final int[] ICONS = {R.drawable.ic_live, R.drawable.ic_rec, R.drawable.ic_events, R.drawable.ic_ai, R.drawable.ic_storage, R.drawable.ic_setup};
    private static final String[] LABELS = {"Live", "Medien", "Events", "KI", "Speicher", "Setup"};

    /** activeNav wird hervorgehoben, -1 keiner. */
    public static Frame scaffold(Activity a, int activeNav, Nav onNav) {
        Frame f = new Frame();
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(Theme.BG);
        LinearLayout rail = new LinearLayout(a);
        rail.setOrientation(LinearLayout.VERTICAL);
        rail.setGravity(Gravity.CENTER_HORIZONTAL);
        rail.setBackgroundColor(Theme.RAIL);
        rail.setPadding(0, Theme.dp(a, 14), 0, Theme.dp(a, 14));
        for (int i = 0; i < ICONS.length; i++) {
            final int idx = i;
            boolean on = i == activeNav;
            LinearLayout item = new LinearLayout(a);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            int p = Theme.dp(a, 8);
            item.setPadding(p, p, p, p);
            item.setBackground(Draw.ripple(a, on ? Draw.round(a, (Theme.ACCENT & 0x00FFFFFF) | 0x2E000000, 14) : Draw.round(a, 0, 14)));
            item.setClickable(true);
            item.setContentDescription(LABELS[i]);
            item.setOnClickListener(v -> onNav.onNav(idx));
            ImageView icon = new ImageView(a);
            icon.setImageResource(ICONS[i]);
            icon.setAlpha(on ? 1f : 0.6f);
            int s = Theme.dp(a, 26);
            item.addView(icon, new LinearLayout.LayoutParams(s, s));
            TextView label = text(a, LABELS[i], 13, on ? Theme.ACCENT : Theme.MUTED, on ? Typeface.BOLD : Typeface.NORMAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.topMargin = Theme.dp(a, 4);
            item.addView(label, lp);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Theme.dp(a, 76), WRAP_CONTENT);
            ip.topMargin = Theme.dp(a, 6);
            rail.addView(item, ip);
        }
        root.addView(rail, new LinearLayout.LayoutParams(Theme.dp(a, 92), MATCH_PARENT));
        View edge = new View(a);
        edge.setBackgroundColor(Theme.HAIRLN);
        root.addView(edge, new LinearLayout.LayoutParams(Math.max(1, Theme.dp(a, 1)), MATCH_PARENT));
        LinearLayout main = new LinearLayout(a);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = new LinearLayout(a);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setMinimumHeight(Theme.dp(a, 72));
        top.setPadding(Theme.dp(a, 22), Theme.dp(a, 10), Theme.dp(a, 22), Theme.dp(a, 10));
        main.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        View line = new View(a);
        line.setBackgroundColor(Theme.HAIRLN);
        main.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, Theme.dp(a, 1))));
        FrameLayout content = new FrameLayout(a);
        main.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        root.addView(main, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        f.root = root; f.topbar = top; f.content = content;
        return f;
    }

    public static TextView text(Context c, String text, float sizePx, int color, int style) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        t.setTextColor(color);
        t.setTypeface(Typeface.DEFAULT, style);
        return t;
    }

    /** Statuspille in der Topbar. */
    public static TextView chip(Context c, String text, int color) {
        TextView t = text(c, text, 13, color, Typeface.BOLD);
        t.setPadding(Theme.dp(c, 12), Theme.dp(c, 5), Theme.dp(c, 12), Theme.dp(c, 5));
        t.setBackground(Draw.rect(c, Theme.GLASS, 999, Theme.HAIR));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.leftMargin = Theme.dp(c, 8);
        t.setLayoutParams(lp);
        return t;
    }

    public static View crumbTitle(Context c, String crumb, String title) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        TextView k = text(c, crumb.toUpperCase(java.util.Locale.GERMANY), 13, Theme.KICKER, Typeface.BOLD);
        k.setLetterSpacing(0.12f);
        l.addView(k);
        l.addView(text(c, title, 22, Theme.TEXT, Typeface.BOLD));
        return l;
    }

    /** Gleich breite Zelle einer Kachelreihe. */
    public static LinearLayout.LayoutParams rowCell(Context c) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        int m = Theme.dp(c, 6);
        lp.setMargins(m, m, m, m);
        return lp;
    }

    public static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        int p = Theme.dp(c, 18);
        l.setPadding(p, p, p, p);
        l.setBackground(Draw.rect(c, Theme.CARD, 16, Theme.HAIR));
        return l;
    }

    public static Button primary(Context c, String label) { return button(c, label, Theme.ON_ACCENT, Draw.accent(c, 12)); }

    public static Button ghost(Context c, String label) { return button(c, label, Theme.TEXT, Draw.outline(c, 12)); }

    static Button button(Context c, String label, int color, android.graphics.drawable.Drawable bg) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15);
        b.setTextColor(color);
        b.setStateListAnimator(null);
        b.setBackground(Draw.ripple(c, bg));
        b.setMinHeight(Theme.dp(c, 44));
        b.setMinimumHeight(Theme.dp(c, 44));
        b.setPadding(Theme.dp(c, 14), Theme.dp(c, 8), Theme.dp(c, 14), Theme.dp(c, 8));
        return b;
    }
}
