/*
 * Static helpers shared by the screen tests. One group searches the view tree depth-first by type
 * and text prefix. Another taps a view by climbing to its nearest clickable ancestor and then
 * drains the main looper. waitUntil polls until background work has posted its result, and a
 * further group reads the next started activity. The rest create input files under the app's
 * external files folder: a recording, a JPEG snapshot, and a media-library index with one event
 * that points at that snapshot.
 */
package de.garsarix.camperdvr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import de.garsarix.camperdvr.common.RecPaths;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the screen tests: find views by text, click like a finger, make input files. */
final class Screens {
    private Screens() {}

    static android.app.Application ctx() { return RuntimeEnvironment.getApplication(); }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** First view of the type whose text starts with the given text (depth first). */
    static <T extends TextView> T find(View v, Class<T> type, String text) {
        // Checks the view before its children and returns the first match in child order.
        // startsWith lets callers pass a prefix such as "snapshot-front-".
        if (type.isInstance(v) && ((TextView) v).getText().toString().startsWith(text)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }

    static TextView text(Activity a, String text) { return find(root(a), TextView.class, text); }

    /**
     * The same depth-first order as find, matched by type alone.
     */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the view or, like a finger, the nearest clickable parent. */
    static void tap(View v) {
        assertTrue("view fehlt", v != null);
        while (!v.hasOnClickListeners() && !(v instanceof android.widget.CompoundButton)) v = (View) v.getParent();
        v.performClick();
        // Drains the main looper, so work posted by the click has run before the caller asserts.
        idle();
    }

    static void tap(Activity a, String text) { tap(text(a, text)); }

    static void idle() { shadowOf(android.os.Looper.getMainLooper()).idle(); }

    /** Runs posted work until the condition holds (background threads post back). */
    static void waitUntil(BooleanSupplier c) {
        // Deadline 15 s. Each round drains the main looper, checks the condition, then sleeps 20
        // ms so background threads can post.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (c.getAsBoolean()) return;
            assertTrue("timeout", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Takes the next started activity off the shadow's queue. It returns null once the queue is
     * empty, which lets callers drain the queue in a loop.
     */
    static Class<?> started() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i == null ? null : classOf(i);
    }

    static Class<?> classOf(Intent i) {
        // Yields null when the intent has no component or the class cannot be loaded.
        try { return Class.forName(i.getComponent().getClassName()); } catch (Exception e) { return null; }
    }

    static File write(File f, int bytes) throws Exception {
        f.getParentFile().mkdirs();
        // Writes the given number of zero bytes, creating parent folders first.
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[bytes]); }
        return f;
    }

    /** A recording as the capture controller names it, in the encoder folder. */
    static File mp4() throws Exception { return write(new File(RecPaths.encoderDir(ctx()), "front-20240501-120000.mp4"), 4096); }

    /**
     * The hex form of the absolute path's hashCode, so a hash of -1 gives "ffffffff".
     */
    static String recId(File f) { return Integer.toHexString(f.getAbsolutePath().hashCode()); }

    static File snapshot() throws Exception {
        File f = new File(ctx().getExternalFilesDir(null), "snapshots/snapshot-front-20240501-120000-000.jpg");
        f.getParentFile().mkdirs();
        // A real 64×36 JPEG at quality 80, so screens that decode the snapshot get a valid image.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(64, 36, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, o); }
        return f;
    }

    /** An event in the media library's index, pointing at the snapshot. */
    static void event(String id) throws Exception {
        // Replaces the whole index with schemaVersion 1 and a single manual event that is neither
        // protected nor reviewed. Its title "Manuell gespeichert" is the text the tests tap.
        String e = "{\"schemaVersion\":1,\"events\":[{\"id\":\"" + id + "\",\"type\":\"manual\",\"camera\":\"Front\",\"createdAt\":" + System.currentTimeMillis()
                + ",\"snapshotId\":\"snapshot-front-20240501-120000-000.jpg\",\"title\":\"Manuell gespeichert\",\"protected\":false,\"reviewed\":false,\"source\":\"browser\"}]}";
        File f = new File(ctx().getExternalFilesDir(null), "media-library/index-v1.json");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(e.getBytes("UTF-8")); }
    }
}
