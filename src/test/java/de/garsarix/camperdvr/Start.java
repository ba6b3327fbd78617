/*
 * Runs the app inside Robolectric as a program rather than a check. For each theme in turn, light
 * then dark, it stores the theme in native_settings, launches the overview with a launcher intent
 * and dumps it. If the overview started LiveActivity, it builds that screen from the same intent
 * and dumps it too. Everything from the light pass is destroyed. On the dark pass the Live screen
 * stays alive and keepRunning drives the main looper, so the servers stay usable. The order
 * matters: only the last pass stays running.
 */
package de.garsarix.camperdvr;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import de.garsarix.camperdvr.web.SimpleWebServer;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric, its host. Binds the DVR stand-in, starts the launcher
 * activity, then the Live screen it opens, prints each screen's visible texts, saves each as PNG
 * under target/screens/ (dark and light theme), and keeps the app and its servers running for
 * -Dstart.seconds (-Dstart.token sets the Web-UI password). Not collected by the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Start {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.bindDvr();
        // -Dstart.token sets the Web-UI password for this run, so the servers can be used from outside.
        String token = System.getProperty("start.token", "");
        // An empty property leaves the stored password unchanged.
        if (!token.isEmpty()) SimpleWebServer.get(app).setAdminPassword(token);
        // start.dir overrides the output folder.
        File out = new File(System.getProperty("start.dir", "target/screens"));
        out.mkdirs();
        for (String theme : new String[]{"light", "dark"}) {
            app.getSharedPreferences("native_settings", 0).edit().putString("theme", theme).commit();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, CamperDvrActivity.class);
            ActivityController<CamperDvrActivity> home = Robolectric.buildActivity(CamperDvrActivity.class, launch).setup();
            show(home.get(), new File(out, "overview-" + theme + ".png"));
            // Only a started LiveActivity is followed; any other next activity is ignored.
            Intent next = shadowOf(home.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(LiveActivity.class.getName())) {
                ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class, next).setup();
                show(live.get(), new File(out, "live-" + theme + ".png"));
                // In the dark pass the Live screen and the overview are not destroyed, so
                // keepRunning serves with them still alive.
                if (theme.equals("light")) live.pause().stop().destroy();
                else keepRunning();
            }
            if (theme.equals("light")) home.pause().stop().destroy();
        }
    }

    private static void show(Activity a, File png) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        System.out.println("== " + a.getClass().getSimpleName() + " ==\n" + sb);
        // Falls back to 1280×720 when the view has no size yet. At mdpi this matches the 1280×720
        // dp qualifiers one pixel per dp.
        int w = root.getWidth() > 0 ? root.getWidth() : 1280, h = root.getHeight() > 0 ? root.getHeight() : 720;
        // An exact measure and layout make the view tree draw at exactly the bitmap's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // PNG is lossless, so the quality value of 100 has no effect.
        try (FileOutputStream o = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("PNG " + png.getAbsolutePath());
    }

    private static void texts(View v, StringBuilder sb) {
        // Skips views that are not VISIBLE together with their whole subtree. Each non-empty text
        // goes on its own line, with embedded newlines turned into spaces.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(t.toString().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    private static void keepRunning() throws InterruptedException {
        // Long.getLong reads the start.seconds system property and defaults to 5 s.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 5) * 1000;
        System.out.println("Läuft " + Long.getLong("start.seconds", 5) + " s (Web-UI 18443, RTSP 18554)");
        while (System.currentTimeMillis() < end) {
            // Each round advances the main looper by 200 ms and sleeps 200 ms, so the looper clock
            // stays roughly in step with real time for the server threads.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(200);
        }
    }
}
