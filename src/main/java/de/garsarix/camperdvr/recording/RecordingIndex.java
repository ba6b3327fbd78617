/*
 * Keeps an in-memory catalogue of recording files, keyed by absolute path. scan fills it from .ts
 * files in a fixed .dvr folder and from .mp4 files in the encoder folders given by RecPaths.
 * Entries are never removed: files that disappear are marked "verschwunden". Start times come from
 * the file name or from the file's modification time. Durations come from a name-based hint, the
 * file size, the gaps between start times, or MediaExtractor via probe. The methods that touch the
 * map lock the instance, so scan, onFile, all and byId never interleave.
 */
package de.garsarix.camperdvr.recording;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.common.RecPaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Index aller Aufnahmen: .ts-Dateien im `.dvr`-Ordner und .mp4-Dateien
 * in den Encoder-Ordnern.
 *
 * • Metadaten (Codec, Auflösung, Dauer) per {@link MediaExtractor}.
 */
public class RecordingIndex {

    /**
     * Duration assumed for a file whose start time comes from its name: 300,000 ms, five minutes,
     * until a gap in scan or a probe replaces it.
     */
    private static final long SEG_HINT_MS = 300_000L;

    private final File dir;
    private final Context ctx;
    /**
     * Insertion-ordered, so all() lists entries in the order first seen and byId returns the
     * earliest-registered match.
     */
    private final Map<String, Rec> map = new LinkedHashMap<>();

    public RecordingIndex(Context c) {
        this.ctx = c.getApplicationContext();
        this.dir = new File("/storage/usb1-1-2-p1/.dvr");
    }

    public synchronized void scan() {
        Set<String> seen = new HashSet<>();
        // listFiles returns null when the folder cannot be read; the log line below then reports
        // "inaccessible".
        File[] fl = dir.listFiles((d, n) -> n.endsWith(".ts"));
        if (fl != null) for (File f : fl) {
            // Names with the temp_ prefix get the status "temp" and all others "abgeschlossen",
            // set again on each scan.
            addSeen(seen, f, f.getName().startsWith("temp_") ? "temp" : "abgeschlossen");
        }
        int mp4Count = 0;
        // MP4s aus den Encoder-Ordnern
        for (File d : RecPaths.allEncoderDirs(ctx)) {
            File[] mp4s = d.listFiles((dd, n) -> n.toLowerCase(Locale.US).endsWith(".mp4"));
            if (mp4s != null) {
                mp4Count += mp4s.length;
                for (File f : mp4s) addSeen(seen, f, "abgeschlossen");
            }
        }
        for (Rec r : map.values()) {
            // Entries missing from this scan stay in the map with status "verschwunden", so all()
            // and byId still return them.
            if (!seen.contains(r.path) && !"verschwunden".equals(r.status))
                r.status = "verschwunden";
        }
        // Dauer aus den Zeitstempel-Abständen (Datei-Start = mtime).
        List<Rec> order = new ArrayList<>(map.values());
        Collections.sort(order, new Comparator<Rec>() {
            public int compare(Rec a, Rec b) { return Long.compare(a.mtime, b.mtime); }
        });
        // Each entry except the newest takes the gap to the next start time as its duration,
        // vanished entries included. Example: starts at 0, 300,000 and 2,000,000 ms give the first
        // entry 300,000 ms. The second gap, 1,700,000 ms, exceeds 600,000, so that entry keeps its
        // earlier duration, as does the last one.
        for (int k = 0; k + 1 < order.size(); k++) {
            Rec r = order.get(k);
            long nx = order.get(k + 1).mtime, dt = nx - r.mtime;
            if (dt >= 1000 && dt <= 600_000) r.durationMs = dt;
        }
        AppLog.i("recording scan count=" + map.size() + " fs="
                + (fl == null ? "inaccessible" : fl.length) + " mp4=" + mp4Count);
    }

    /** Startzeit aus dem Dateinamen (yyyyMMdd-HHmmss), sonst 0. */
    public static long parseNameTime(String name) {
        try {
            // Matches the first eight-digit, dash, six-digit group anywhere in the name, so
            // prefixes such as temp_ are allowed; no time zone is set, so the device default
            // applies.
            Matcher m = Pattern
                    .compile("(\\d{8})-(\\d{6})").matcher(name);
            if (m.find()) {
                SimpleDateFormat f = new SimpleDateFormat(
                        "yyyyMMddHHmmss", Locale.US);
                return f.parse(m.group(1) + m.group(2)).getTime();
            }
        } catch (Exception ignored) { }
        // Returns 0 when nothing matches or parsing fails, which addSeen treats as having no name
        // time.
        return 0;
    }

    private void addSeen(Set<String> seen, File f, String status) {
        String p = f.getAbsolutePath();
        seen.add(p);
        Rec r = map.get(p);
        if (r == null) {
            r = new Rec();
            // The id is the hex form of the path's String hash, so the same path gets the same id
            // across scans and restarts.
            r.id = Integer.toHexString(p.hashCode());
            r.path = p; r.name = f.getName();
            long t = parseNameTime(f.getName());
            // Size and lastModified are read only in the else branch, when the name yields no
            // time.
            if (t > 0) { r.mtime = t; r.durationMs = SEG_HINT_MS; }
            else {
                r.size = f.length(); r.mtime = f.lastModified();
                if (r.durationMs <= 0 && r.size > 0)
                    r.durationMs = Math.max(1000, r.size / 188);
            }
            map.put(p, r);
        }
        r.status = status;
    }

    /** Registriert eine Datei, liest ihre Metadaten und scannt neu. */
    public synchronized void onFile(String path) {
        if (path == null) return;
        Rec r = map.get(path);
        if (r == null) {
            r = new Rec(); r.id = Integer.toHexString(path.hashCode());
            r.path = path; r.name = new File(path).getName();
            map.put(path, r);
        }
        probe(r);
        // An entry created here already exists when scan runs, so addSeen only updates its status;
        // a path outside the scanned folders ends up "verschwunden".
        scan();
    }

    private void probe(Rec r) {
        try {
            File f = new File(r.path);
            long tsLen = f.length();
            // Dateien über 300 MB nicht per MediaExtractor lesen; stattdessen
            // AVC 1280x720 annehmen, Dauer = Länge / 188.
            if (tsLen > 300L * 1024L * 1024L) {
                // Applies above 314,572,800 bytes; the duration is only filled in when no earlier
                // estimate exists.
                r.codec = MediaFormat.MIMETYPE_VIDEO_AVC;
                r.res = "1280x720";
                if (r.durationMs <= 0) r.durationMs = Math.max(1000, tsLen / 188);
                return;
            }
            MediaExtractor ex = new MediaExtractor();
            try {
                ex.setDataSource(r.path);
                for (int i = 0; i < ex.getTrackCount(); i++) {
                    MediaFormat fmt = ex.getTrackFormat(i);
                    String m = fmt.getString(MediaFormat.KEY_MIME);
                    if (m == null) continue;
                    if (m.startsWith("video/")) {
                        r.codec = m;
                        if (fmt.containsKey(MediaFormat.KEY_WIDTH) && fmt.containsKey(MediaFormat.KEY_HEIGHT))
                            r.res = fmt.getInteger(MediaFormat.KEY_WIDTH) + "x" + fmt.getInteger(MediaFormat.KEY_HEIGHT);
                        if (fmt.containsKey(MediaFormat.KEY_DURATION))
                            r.durationMs = fmt.getLong(MediaFormat.KEY_DURATION) / 1000;
                    }
                    if (m.startsWith("audio/")) r.audio = true;
                }
            } finally { ex.release(); }
        } catch (Exception e) { AppLog.i("probe failed " + r.name + " " + e.getClass().getSimpleName()); }
    }

    public synchronized List<Rec> all() { return new ArrayList<>(map.values()); }

    public Rec byId(String id) {
        synchronized (this) {
            for (Rec r : map.values()) if (r.id.equals(id)) {
                // Only entries whose codec is still "unknown" are probed, on first lookup, while
                // the lock is held.
                if ("unknown".equals(r.codec)) probe(r);
                return r;
            }
        }
        return null;
    }

    /** Aufnahme-Plattenplatz (frei / gesamt). Nutzt den privaten Speicher der App. */
    public long free() {
        File ed = ctx.getExternalFilesDir(null);
        // Falls back to the recording folder's volume when the app has no external files
        // directory.
        return ed != null ? ed.getFreeSpace() : dir.getFreeSpace();
    }
    public long total() {
        File ed = ctx.getExternalFilesDir(null);
        return ed != null ? ed.getTotalSpace() : dir.getTotalSpace();
    }

    /** Vorrang: neueste temp_-Datei, sonst neueste .ts-Datei. */
    public File latestTempOrMain() {
        File[] fl = dir.listFiles((d, n) -> n.endsWith(".ts"));
        if (fl == null || fl.length == 0) return null;
        // Sorts newest first, so the first temp_ match is the newest temp file, and fl[0] is
        // otherwise the newest .ts overall.
        Arrays.sort(fl, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File f : fl) if (f.getName().startsWith("temp_")) return f;
        return fl[0];
    }

    public static class Rec {
        public String id, path, name, status;
        public long size, mtime, durationMs; public String codec = "unknown", res = "unknown";
        public boolean audio;
    }
}
