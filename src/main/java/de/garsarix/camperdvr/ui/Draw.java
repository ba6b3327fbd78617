package de.garsarix.camperdvr.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

/** Hintergründe der nativen Oberfläche; Radien in dp. */
public final class Draw {
    private Draw() {}

    public static Drawable ripple(Context c, Drawable content) { return new RippleDrawable(ColorStateList.valueOf(Theme.RIPPLE), content, null); }

    public static Drawable glass(Context c, int radiusDp) { return rect(c, Theme.GLASS, radiusDp, Theme.HAIR); }

    public static Drawable outline(Context c, int radiusDp) { return rect(c, 0, radiusDp, Theme.HAIR); }

    public static Drawable accent(Context c, int radiusDp) { return rect(c, Theme.ACCENT, radiusDp, 0); }

    public static Drawable round(Context c, int argbColor, int radiusDp) { return rect(c, argbColor, radiusDp, 0); }

    /** 1-px-Linie oben (Trenner zwischen Zeilen). */
    public static Drawable topHairline(Context c) {
        final int color = Theme.HAIRLN;
        return new Drawable() {
            private final Paint p = new Paint();
            @Override public void draw(Canvas cv) { p.setColor(color); cv.drawRect(getBounds().left, getBounds().top, getBounds().right, getBounds().top + 1, p); }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter f) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    static GradientDrawable rect(Context c, int fill, int radiusDp, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(Theme.dp(c, radiusDp));
        if (stroke != 0) d.setStroke(Math.max(1, Theme.dp(c, 1)), stroke);
        return d;
    }
}
