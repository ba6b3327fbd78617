/*
 * Robolectric tests for the media screens, run against files that the Screens helpers write: an
 * encoder recording, a JPEG snapshot and a one-event index. The tests drive the screens by tapping
 * texts, follow the activities they start, and read results back through a separate MediaLibrary
 * built by media(). Loading happens on background threads, so waitUntil drains the main looper
 * until the expected text appears. Each test resets shared state and binds the DVR service first.
 */
package de.garsarix.camperdvr;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.web.MediaLibrary;

import static de.garsarix.camperdvr.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Library, event detail, photo viewer, video player and storage on files the test made. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {
    @Before public void setUp() { TestSupport.reset(); TestSupport.bindDvr(); }

    /**
     * A new library per call, separate from the one a screen holds, so assertions see what the
     * screens stored.
     */
    private static MediaLibrary media() { return new MediaLibrary(ctx(), DvrServiceConnector.get(ctx())); }

    /**
     * Builds the activity with one string extra and runs it through setup(), so it is created,
     * started and resumed.
     */
    private static <T extends android.app.Activity> T open(Class<T> c, String key, String value) {
        return Robolectric.buildActivity(c, new Intent(ctx(), c).putExtra(key, value)).setup().get();
    }

    @Test public void libraryListsTabsAndOpensPlayerDetailAndViewer() throws Exception {
        // One recording, one snapshot and one event, so each tab has a row to tap.
        File rec = mp4(); snapshot(); event("evt-1");
        NativeMediaActivity a = Robolectric.buildActivity(NativeMediaActivity.class).setup().get();
        // The list fills asynchronously, so the test waits for the recording's row before tapping
        // it.
        waitUntil(() -> text(a, rec.getName()) != null);
        tap(a, rec.getName());
        Intent i = shadowOf(ctx()).getNextStartedActivity();
        assertEquals(NativeVideoPlayerActivity.class, classOf(i));
        // The player is given the hex path hash that recId computes for the same file.
        assertEquals(recId(rec), i.getStringExtra("recordingId"));
        tap(find(root(a), Button.class, "Events"));
        waitUntil(() -> text(a, "Manuell gespeichert") != null);
        tap(a, "Manuell gespeichert");
        i = shadowOf(ctx()).getNextStartedActivity();
        assertEquals(NativeEventDetailActivity.class, classOf(i));
        assertEquals("evt-1", i.getStringExtra("eventId"));
        tap(find(root(a), Button.class, "Fotos"));
        waitUntil(() -> text(a, "snapshot-front-") != null);
        // Matches by prefix; the intent carries the snapshot's full file name.
        tap(a, "snapshot-front-");
        i = shadowOf(ctx()).getNextStartedActivity();
        assertEquals(NativeImageViewerActivity.class, classOf(i));
        assertEquals("snapshot-front-20240501-120000-000.jpg", i.getStringExtra("snapshotId"));
    }

    /**
     * Checks that a fetch for a tab the user has already left cannot overwrite the newer tab when
     * it finishes late.
     */
    @Test public void aSlowerEarlierFetchDoesNotDrawOverANewerTab() throws Exception {
        event("evt-1");
        NativeMediaActivity a = Robolectric.buildActivity(NativeMediaActivity.class).setup().get();
        // Waits until the first load is done, so it cannot be the one blocked by the lock below.
        waitUntil(() -> text(a, "Lade…") == null);
        // The screen's own library lock is held, so the Events fetch waits while Fotos loads.
        Field m = NativeMediaActivity.class.getDeclaredField("media"), l = MediaLibrary.class.getDeclaredField("lock");
        m.setAccessible(true); l.setAccessible(true);
        synchronized (l.get(m.get(a))) {
            tap(find(root(a), Button.class, "Events"));
            tap(find(root(a), Button.class, "Fotos"));
            // The Fotos result must show while the Events fetch is still blocked on the lock.
            waitUntil(() -> text(a, "Keine Fotos") != null);
        }
        // Joining every "native-media-load" thread lets the late Events fetch finish, and idle()
        // then runs whatever it posted back.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("native-media-load")) t.join();
        idle();
        assertNotNull(text(a, "Keine Fotos"));
        assertNull(text(a, "Manuell gespeichert"));
    }

    @Test public void aLostIndexComesBackFromTheTmpOrTheBackup() throws Exception {
        event("evt-1");
        // The index file that event() writes.
        File idx = new File(ctx().getExternalFilesDir(null), "media-library/index-v1.json");
        // A write stopped between delete and rename leaves the .tmp; else the backup is there.
        for (String left : new String[]{".tmp", ".bak"}) {
            // Moves the index aside under each suffix in turn. The second rename succeeds only if
            // the first lookup wrote index-v1.json back.
            assertTrue(idx.renameTo(new File(idx.getPath() + left)));
            assertNotNull(left, media().eventById("evt-1"));
        }
    }

    /**
     * Walks the event's states New → Reviewed → Reviewed · Protected. Delete is refused while
     * protected; after unprotecting, delete removes the event and closes the screen.
     */
    @Test public void eventDetailTogglesAndRefusesToDeleteProtected() throws Exception {
        snapshot(); event("evt-1");
        NativeEventDetailActivity a = open(NativeEventDetailActivity.class, "eventId", "evt-1");
        assertNotNull(text(a, "Neu"));
        tap(a, "Als geprüft markieren");
        assertTrue(media().eventById("evt-1").getBoolean("reviewed"));
        assertNotNull(text(a, "Geprüft"));
        tap(a, "Schützen");
        assertTrue(media().eventById("evt-1").getBoolean("protected"));
        assertNotNull(text(a, "Geprüft · Geschützt"));
        tap(a, "Löschen");
        // The refusal is a toast only: the event stays in the library and the screen stays open.
        assertEquals("Geschütztes Ereignis wird nicht gelöscht", ShadowToast.getTextOfLatestToast());
        assertNotNull(media().eventById("evt-1"));
        assertFalse(a.isFinishing());
        tap(a, "Schutz aufheben");
        assertFalse(media().eventById("evt-1").getBoolean("protected"));
        tap(a, "Löschen");
        assertNull(media().eventById("evt-1"));
        assertTrue(a.isFinishing());
    }

    /**
     * Two toggles must return favorite to false. Delete removes the file itself and closes the
     * viewer.
     */
    @Test public void photoViewerTogglesFavouriteAndDeletes() throws Exception {
        File f = snapshot();
        NativeImageViewerActivity a = open(NativeImageViewerActivity.class, "snapshotId", f.getName());
        tap(a, "Favorit umschalten");
        assertTrue(media().snapshotObj(f).getBoolean("favorite"));
        tap(a, "Favorit umschalten");
        assertFalse(media().snapshotObj(f).getBoolean("favorite"));
        tap(a, "Löschen");
        assertFalse(f.exists());
        assertTrue(a.isFinishing());
    }

    @Test public void playerPlaysMp4AndReportsUnknownId() throws Exception {
        File rec = mp4();
        NativeVideoPlayerActivity a = open(NativeVideoPlayerActivity.class, "recordingId", recId(rec));
        // "Bereit · " appears once the player has resolved the recording id to the file.
        waitUntil(() -> text(a, "Bereit · ") != null);
        VideoView v = first(root(a), VideoView.class);
        ShadowVideoView sv = shadowOf(v);
        assertTrue(sv.getVideoURIString().endsWith(rec.getName()));
        // The shadow never prepares media on its own, so the prepared callback is called by hand.
        // START afterwards shows that the player starts on prepare.
        sv.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
        // "nix" matches no recording, so the screen shows the not-found error instead of playing.
        NativeVideoPlayerActivity b = open(NativeVideoPlayerActivity.class, "recordingId", "nix");
        waitUntil(() -> text(b, "Wiedergabe nicht möglich: Aufnahme nicht gefunden") != null);
    }

    /**
     * Sizes are shown with a German decimal comma. Each cleanup action needs confirming in a
     * dialog and reports its count in a toast.
     */
    @Test public void storageShowsSizesAndItsActionsDelete() throws Exception {
        File base = ctx().getExternalFilesDir(null);
        File cache = new File(base, "playback-cache/abc.mp4");
        cache.getParentFile().mkdirs();
        // setLength extends the file without writing data, so a 1,610,612,736-byte file appears as
        // 1,5 GB.
        try (RandomAccessFile r = new RandomAccessFile(cache, "rw")) { r.setLength(1610612736L); } // sparse 1.5 GiB
        File thumb = write(new File(base, "thumbs/snapshots/x.jpg"), 100);
        File oldClip = write(new File(base, "event-clips/evt-alt.mp4"), 100);
        // 8 × 86,400,000 ms backdates this clip by eight days. Only it is removed by "Clips
        // bereinigen"; the fresh clip stays.
        oldClip.setLastModified(System.currentTimeMillis() - 8L * 86400000L);
        File newClip = write(new File(base, "event-clips/evt-neu.mp4"), 100);
        NativeStorageActivity a = Robolectric.buildActivity(NativeStorageActivity.class).setup().get();
        waitUntil(() -> text(a, "Hersteller/DVR") != null && text(a, "Hersteller/DVR").getText().toString().contains("Playback-Cache: 1,5 GB"));
        String[][] actions = {{"Playback-Cache", "1 Cache-Dateien gelöscht"}, {"Thumbnails neu", "1 Vorschaudateien gelöscht"}, {"Clips bereinigen", "1 Dateien gelöscht"}};
        for (String[] x : actions) {
            tap(a, x[0]);
            // Confirms through the dialog's positive button; idle() then lets the deletion and its
            // toast run.
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(x[1], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(cache.exists()); assertFalse(thumb.exists()); assertFalse(oldClip.exists()); assertTrue(newClip.exists());
        // The size line refreshes after the deletions and must reach 0,0 GB.
        waitUntil(() -> text(a, "Hersteller/DVR").getText().toString().contains("Playback-Cache: 0,0 GB"));
    }
}
