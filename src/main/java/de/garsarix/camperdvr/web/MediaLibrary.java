/*
 * Keeps an on-device media library under the app's external files directory, covering snapshot
 * images and their thumbnails, manually created events, recording protection flags, and the
 * playback, thumbnail and event-clip caches, and returns it as JSON with /api/v1 URLs. All
 * metadata sits in one JSON index file that is read and rewritten whole while holding a single
 * lock object. A .bak copy and a .tmp file let a read recover after an interrupted write. The
 * listing and stats methods read a copy cached for two seconds, while every mutating method
 * rereads the file from disk, edits it and writes it back. Events are never removed from the
 * index; deleting one stamps deletedAt, and each reader skips stamped entries.
 */
package de.garsarix.camperdvr.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.recording.RecordingIndex;
import de.garsarix.camperdvr.stream.DirectCaptureSessionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaLibrary {
    /**
     * Written into every saved index by writeIndex and forced onto any index read with a different
     * or missing value.
     */
    public static final int SCHEMA = 1;
    /**
     * Part of each recording thumbnail's cache file name, so raising it makes recordingThumbnail
     * render new thumbnails instead of reusing old files.
     */
    public static final int THUMB_VERSION = 1;
    private final Context ctx;
    private final DvrServiceConnector dvr;
    private final File snapDir;
    private final File thumbDir;
    private final File recThumbDir;
    private final File playbackDir;
    private final File eventClipDir;
    private final File dbFile;
    private final File bakFile;
    private final File tmpFile;
    /**
     * Guards every read-modify-write of the index files and the cache fields, so two requests
     * cannot interleave a readIndex and a writeIndex.
     */
    private final Object lock = new Object();
    /**
     * Cached index and the time it was loaded; writeIndex nulls indexCache so the next cachedIndex
     * call rereads the file.
     */
    private volatile JSONObject indexCache; private volatile long indexCacheAt = 0;

    public MediaLibrary(Context context, DvrServiceConnector connector) {
        // The application context is kept rather than the caller's, so the library does not hold
        // on to a shorter-lived context.
        ctx = context.getApplicationContext();
        dvr = connector;
        snapDir = new File(ctx.getExternalFilesDir(null), "snapshots");
        thumbDir = new File(ctx.getExternalFilesDir(null), "thumbs/snapshots");
        recThumbDir = new File(ctx.getExternalFilesDir(null), "thumbs/recordings");
        playbackDir = new File(ctx.getExternalFilesDir(null), "playback-cache");
        eventClipDir = new File(ctx.getExternalFilesDir(null), "event-clips");
        File base = new File(ctx.getExternalFilesDir(null), "media-library");
        dbFile = new File(base, "index-v1.json");
        bakFile = new File(base, "index-v1.json.bak");
        tmpFile = new File(base, "index-v1.json.tmp");
        // Every directory is created up front, so later listFiles calls and thumbnail writes can
        // assume the folders exist.
        snapDir.mkdirs(); thumbDir.mkdirs(); recThumbDir.mkdirs(); playbackDir.mkdirs(); eventClipDir.mkdirs(); base.mkdirs();
        // Reading once at construction creates the index file on first start, because readIndex
        // writes an empty index when neither the file nor its backup exists.
        synchronized (lock) { readIndex(); }
    }

    /**
     * Builds a fresh index holding every top-level section readIndex expects; if building fails,
     * it returns a bare object instead of throwing.
     */
    private JSONObject empty() {
        try { return new JSONObject().put("schemaVersion", SCHEMA).put("snapshots", new JSONObject()).put("recordings", new JSONObject()).put("events", new JSONArray()).put("playbackCache", new JSONObject()).put("updatedAt", System.currentTimeMillis()); }
        catch (Exception error) { return new JSONObject(); }
    }

    /** 2-Sekunden-Read-Cache für den JSON-Index. */
    private JSONObject cachedIndex() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            // Reloads when nothing is cached or the copy is at least 2000 ms old; for example, a
            // copy loaded at t=10000 is still served at t=11999 and reread at t=12000.
            if (indexCache == null || now - indexCacheAt >= 2000) { indexCache = readIndex(); indexCacheAt = now; }
            return indexCache;
        }
    }

    /**
     * Must be called while holding lock. A missing file is taken from the .tmp a write left
     * behind, else read from the backup, and only without either created with an empty index; a
     * present file is parsed and any missing top-level section is added in memory only, not
     * written back.
     */
    private JSONObject readIndex() {
        try {
            // Recovers the case where writeIndex deleted the main file but crashed before renaming
            // the .tmp into place.
            if (!dbFile.exists()) tmpFile.renameTo(dbFile);
            if (!dbFile.exists() && !bakFile.exists()) { JSONObject o = empty(); writeIndex(o); return o; }
            // With only a backup present, the main file's length is 0, so parsing an empty string
            // throws and control reaches the backup branch in the catch.
            byte[] bytes = new byte[(int) dbFile.length()];
            try (FileInputStream in = new FileInputStream(dbFile)) { in.read(bytes); }
            JSONObject value = new JSONObject(new String(bytes, "UTF-8"));
            if (value.optInt("schemaVersion", 0) != SCHEMA) value.put("schemaVersion", SCHEMA);
            if (value.has("snapshots") == false) value.put("snapshots", new JSONObject());
            if (value.has("recordings") == false) value.put("recordings", new JSONObject());
            if (value.has("events") == false) value.put("events", new JSONArray());
            if (value.has("playbackCache") == false) value.put("playbackCache", new JSONObject());
            return value;
        } catch (Exception error) {
            AppLog.i("media index corrupt, restoring backup: " + error);
            // A backup that parses is returned as it stands, so sections missing from it are not
            // added here the way they are for the main file.
            try { if (bakFile.exists()) { byte[] bytes = new byte[(int) bakFile.length()]; try (FileInputStream in = new FileInputStream(bakFile)) { in.read(bytes); } return new JSONObject(new String(bytes, "UTF-8")); } } catch (Exception ignored) {}
            return empty();
        }
    }

    private void writeIndex(JSONObject value) {
        try {
            // The current file is copied to .bak before anything else, so a crash during this
            // write still leaves the last good index to fall back on.
            if (dbFile.exists()) copy(dbFile, bakFile);
            value.put("schemaVersion", SCHEMA).put("updatedAt", System.currentTimeMillis());
            byte[] bytes = value.toString().getBytes("UTF-8");
            // The data is synced to disk in the temporary file first, so the main file is only
            // swapped once the new content is fully stored.
            try (FileOutputStream out = new FileOutputStream(tmpFile)) { out.write(bytes); out.flush(); out.getFD().sync(); }
            if (dbFile.exists()) dbFile.delete();
            // A failed rename is raised as an exception and only logged below, so callers of
            // writeIndex never see write errors.
            if (!tmpFile.renameTo(dbFile)) throw new IOException("rename failed");
            indexCache = null; // Cache nach Schreibzugriff invalidieren
        } catch (Exception error) { AppLog.i("media index write failed " + error); }
    }

    private void copy(File source, File target) throws IOException {
        try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target)) {
            // Copies in 64 KiB chunks and syncs the target, so the backup is on disk before
            // writeIndex goes on to replace the main file.
            byte[] buffer = new byte[65536]; int count; while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count); out.flush(); out.getFD().sync();
        }
    }

    public String snapshotsJson() {
        JSONArray array = new JSONArray();
        // Only .png, .jpg and .jpeg names are listed, matched without regard to case.
        File[] files = snapDir.listFiles((dir, name) -> isImage(name));
        if (files != null) {
            // Sorts by modification time, newest first.
            Arrays.sort(files, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
            // A file whose metadata fails to build is left out of the list instead of failing the
            // whole response.
            for (File file : files) try { array.put(snapshotObj(file)); } catch (Exception ignored) {}
        }
        return array.toString();
    }

    public JSONObject snapshotObj(File file) throws Exception {
        // inJustDecodeBounds makes BitmapFactory fill in only the width and height, without
        // loading the pixels.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // Each call rereads the whole index from disk rather than using the cache, and a snapshot
        // with no entry counts as not a favorite.
        String id = file.getName(); boolean favorite; synchronized (lock) { JSONObject index = readIndex(); JSONObject meta = index.optJSONObject("snapshots").optJSONObject(id); favorite = meta != null && meta.optBoolean("favorite", false); }
        JSONObject obj = new JSONObject();
        obj.put("id", id).put("camera", cameraFromName(id)).put("fileName", id).put("createdAt", file.lastModified()).put("width", options.outWidth).put("height", options.outHeight).put("sizeBytes", file.length()).put("favorite", favorite);
        // Ids go through enc, so a name such as "a b.jpg" turns into the path segment "a%20b.jpg".
        obj.put("imageUrl", "/api/v1/snapshots/" + enc(id) + "/image"); obj.put("thumbnailUrl", "/api/v1/snapshots/" + enc(id) + "/thumbnail"); obj.put("downloadUrl", "/api/v1/snapshots/" + enc(id) + "/download");
        return obj;
    }

    /**
     * Returns null when the id would resolve outside the snapshot folder, for example
     * "../index.json".
     */
    public File snapshotFile(String id) { return safe(snapDir, id); }

    public File thumbForSnapshot(String id) throws Exception {
        File source = snapshotFile(id);
        if (source == null || source.exists() == false) return null;
        File thumb = safe(thumbDir, id + ".jpg");
        if (thumb == null) return null;
        if (thumb.exists() && thumb.lastModified() >= source.lastModified() && thumb.length() > 0) return thumb;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
        // If the image cannot be decoded, the original file is served instead of a thumbnail.
        if (bitmap == null) return source;
        // Scales to a width of 360 and keeps the aspect ratio using integer math; for example,
        // 1920x1080 gives 1080*360/1920 = 202, and the height never drops below 1.
        int width = 360, height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        try (FileOutputStream out = new FileOutputStream(thumb)) { scaled.compress(Bitmap.CompressFormat.JPEG, 82, out); }
        thumb.setLastModified(source.lastModified());
        return thumb;
    }

    public boolean setSnapshotFavorite(String id, boolean value) {
        // Creates the metadata entry when it is missing and writes a favorite flag even if no
        // snapshot file with that id exists; it returns false only when the index edit throws.
        synchronized (lock) { JSONObject index = readIndex(); try { JSONObject snapshots = index.getJSONObject("snapshots"); JSONObject meta = snapshots.optJSONObject(id); if (meta == null) meta = new JSONObject(); meta.put("favorite", value).put("updatedAt", System.currentTimeMillis()); snapshots.put(id, meta); writeIndex(index); return true; } catch (Exception error) { return false; } }
    }

    public boolean deleteSnapshot(String id) {
        File file = snapshotFile(id); if (file == null || file.exists() == false) return false;
        // Removes the thumbnail and the index entry before the image itself, so the result
        // reflects only whether the image file was deleted.
        File thumb = safe(thumbDir, id + ".jpg"); if (thumb != null) thumb.delete(); synchronized (lock) { JSONObject index = readIndex(); index.optJSONObject("snapshots").remove(id); writeIndex(index); } return file.delete();
    }

    public JSONObject createEvent(String camera) throws Exception {
        // Asks the capture session for a snapshot and waits up to 4000 ms for it.
        String path = DirectCaptureSessionManager.get(ctx, dvr).snapshot(4000L);
        File file = path != null ? new File(path) : null;
        if (file == null || file.exists() == false) {
            // If the capture gives no usable file, the newest image already in the snapshot folder
            // is attached instead, and the method fails only when that folder holds no images.
            File[] files = snapDir.listFiles((dir, name) -> isImage(name)); if (files == null || files.length <= 0) throw new IOException("snapshot failed"); Arrays.sort(files, (left, right) -> Long.compare(right.lastModified(), left.lastModified())); file = files[0];
        }
        // The id comes from the local time down to milliseconds, for example
        // evt-20240102-030405-678, and this is the evt- form that bulkEvents extracts.
        JSONObject event = new JSONObject(); String id = "evt-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
        // When no camera is given, it is derived from the snapshot file name.
        event.put("id", id).put("type", "manual").put("camera", camera == null || camera.length() == 0 ? cameraFromName(file.getName()) : camera).put("createdAt", System.currentTimeMillis()).put("startedAt", System.currentTimeMillis()).put("snapshotId", file.getName()).put("title", "Manuell gespeichert").put("description", "").put("protected", false).put("reviewed", false).put("source", "browser");
        // Appended at the end of the array, which is why eventsJson walks it backwards to list the
        // newest events first.
        synchronized (lock) { JSONObject index = readIndex(); index.getJSONArray("events").put(event); writeIndex(index); } return event;
    }

    public String eventsJson() {
        synchronized (lock) {
            JSONObject index = cachedIndex();
            JSONArray events = index.optJSONArray("events");
            // Snapshot-Dateinamen einmal lesen statt je Event File.exists()
            HashSet<String> snapNames = new HashSet<>();
            // Reads the folder listing once, so checking each event is a set lookup rather than a
            // separate filesystem call.
            try { String[] l = snapDir.list(); if (l != null) java.util.Collections.addAll(snapNames, l); } catch (Exception ignored) {}
            JSONArray filtered = new JSONArray();
            if (events != null) for (int i = events.length() - 1; i >= 0; i--) {
                // Soft-deleted events are skipped.
                JSONObject event = events.optJSONObject(i); if (event == null || event.optLong("deletedAt", 0) > 0) continue;
                // Events with a present snapshot get a thumbnail URL, events whose snapshot file
                // is gone are flagged with snapshotMissing, and events without a snapshotId are
                // passed through unchanged.
                try { String id = event.optString("snapshotId", ""); if (id.length() > 0) { if (snapNames.contains(id)) event.put("thumbnailUrl", "/api/v1/snapshots/" + enc(id) + "/thumbnail"); else event.put("snapshotMissing", true); } filtered.put(event); } catch (Exception ignored) {}
            }
            return filtered.toString();
        }
    }

    public String eventsJson(Map<String, String> query) {
        try {
            JSONArray base = new JSONArray(eventsJson());
            JSONArray filtered = new JSONArray();
            String source = query.get("source"); String type = query.get("type"); String camera = query.get("camera");
            String prot = query.get("protected"); String reviewed = query.get("reviewed"); String search = query.get("search");
            // The limit is clamped to the range 0 to 200, so 500 becomes 200. A missing or
            // non-numeric limit makes parseInt throw, which leaves it at 0 and means no limit.
            int limit = 0; try { limit = Math.min(200, Math.max(0, Integer.parseInt(query.get("limit")))); } catch (Exception ignored) {}
            for (int i = 0; i < base.length(); i++) {
                JSONObject e = base.optJSONObject(i); if (e == null) continue;
                // An empty or absent filter value matches every event; only a non-empty value
                // filters.
                if (source != null && source.length() > 0 && !source.equals(e.optString("source"))) continue;
                if (type != null && type.length() > 0 && !type.equals(e.optString("type"))) continue;
                if (camera != null && camera.length() > 0 && !camera.equalsIgnoreCase(e.optString("camera"))) continue;
                // The protected and reviewed filters act only on the exact strings "true" and
                // "false"; any other value leaves them off.
                if ("true".equals(prot) && !e.optBoolean("protected")) continue;
                if ("false".equals(prot) && e.optBoolean("protected")) continue;
                if ("true".equals(reviewed) && !e.optBoolean("reviewed")) continue;
                if ("false".equals(reviewed) && e.optBoolean("reviewed")) continue;
                if (search != null && search.length() > 0) {
                    // Matches the search text as a case-insensitive substring of the title,
                    // description and camera joined with spaces.
                    String hay = (e.optString("title") + " " + e.optString("description") + " " + e.optString("camera")).toLowerCase(Locale.US);
                    if (!hay.contains(search.toLowerCase(Locale.US))) continue;
                }
                filtered.put(e);
                // The limit counts matches after filtering, so the newest matching events are
                // kept.
                if (limit > 0 && filtered.length() >= limit) break;
            }
            return filtered.toString();
        } catch (Exception e) { return eventsJson(); }
    }

    public JSONObject eventsStatsJson() {
        synchronized (lock) {
            try {
                JSONObject index = cachedIndex();
                JSONArray events = index.optJSONArray("events");
                int total = 0, localAi = 0, manual = 0, withClips = 0, prot = 0, reviewed = 0, open = 0, deleted = 0;
                JSONObject cameras = new JSONObject();
                if (events != null) for (int i = 0; i < events.length(); i++) {
                    JSONObject e = events.optJSONObject(i); if (e == null) continue;
                    // Soft-deleted events are counted separately and kept out of every other
                    // total.
                    if (e.optLong("deletedAt", 0) > 0) { deleted++; continue; }
                    total++;
                    // Every event whose source is not "local-ai" counts as manual, including those
                    // created from the browser.
                    if ("local-ai".equals(e.optString("source", ""))) localAi++; else manual++;
                    if (e.has("clipUrl") || e.has("clip")) withClips++;
                    if (e.optBoolean("protected")) prot++;
                    if (e.optBoolean("reviewed")) reviewed++; else open++;
                    // Events without a camera are grouped under "-".
                    String cam = e.optString("camera", "-");
                    cameras.put(cam, cameras.optInt(cam, 0) + 1);
                }
                return new JSONObject().put("total", total).put("localAi", localAi).put("manual", manual).put("withClips", withClips).put("protected", prot).put("reviewed", reviewed).put("open", open).put("deleted", deleted).put("cameras", cameras);
            } catch (Exception e) { return new JSONObject(); }
        }
    }

    public JSONObject eventById(String id) {
        synchronized (lock) {
            JSONObject index = readIndex(); JSONArray events = index.optJSONArray("events");
            // Returns the first live event with this id and null if there is none; the id must not
            // be null.
            if (events != null) for (int i = 0; i < events.length(); i++) { JSONObject e = events.optJSONObject(i); if (e != null && id.equals(e.optString("id")) && e.optLong("deletedAt", 0) == 0) return e; }
            return null;
        }
    }

    public boolean patchEvent(String id, String body) {
        synchronized (lock) {
            JSONObject index = readIndex(); JSONArray events = index.optJSONArray("events"); boolean changed = false;
            // An empty or null body is treated as an empty patch, which matches the event but
            // changes no field.
            try { JSONObject patch = new JSONObject(body == null || body.length() == 0 ? "{}" : body);
            // Matches by id alone, whether or not the event is soft-deleted, and only title,
            // description and reviewed are taken from the patch. Malformed JSON returns before
            // anything is written.
            if (events != null) for (int i = 0; i < events.length(); i++) { JSONObject e = events.optJSONObject(i); if (e != null && id.equals(e.optString("id"))) { if (patch.has("title")) e.put("title", patch.optString("title")); if (patch.has("description")) e.put("description", patch.optString("description")); if (patch.has("reviewed")) e.put("reviewed", patch.optBoolean("reviewed")); changed = true; } } } catch (Exception ignored) { return changed; }
            if (changed) try { writeIndex(index); } catch (Exception ignored) {} return changed;
        }
    }

    public JSONObject bulkEvents(String body, String action) {
        synchronized (lock) {
            JSONObject index = readIndex(); JSONArray events = index.optJSONArray("events"); JSONArray results = new JSONArray();
            try {
                // IDs per Regex aus dem Body ziehen, Duplikate eliminieren
                Matcher m = Pattern.compile("evt-[A-Za-z0-9_.-]+").matcher(body == null ? "" : body);
                HashSet<String> ids = new HashSet<>();
                while (m.find()) ids.add(m.group());
                for (String id : ids) {
                    boolean found = false; String error = "not_found";
                    if (events != null) for (int i = 0; i < events.length(); i++) {
                        JSONObject e = events.optJSONObject(i); if (e == null || !id.equals(e.optString("id"))) continue;
                        // Soft-deleted entries are passed over, so an id whose only match is
                        // deleted is reported as not_found.
                        if (e.optLong("deletedAt", 0) != 0) continue;
                        // The delete action refuses protected events and reports "protected"; the
                        // other actions apply whatever the protection state.
                        if ("delete".equals(action) && e.optBoolean("protected", false)) { error = "protected"; break; }
                        found = true;
                        // Delete only sets deletedAt, so the event stays in the file, and an
                        // unknown action still marks the id ok without changing anything.
                        if ("delete".equals(action)) e.put("deletedAt", System.currentTimeMillis());
                        else if ("review".equals(action)) e.put("reviewed", true);
                        else if ("unreview".equals(action)) e.put("reviewed", false);
                        else if ("protect".equals(action)) e.put("protected", true);
                        else if ("unprotect".equals(action)) e.put("protected", false);
                        break;
                    }
                    JSONObject r = new JSONObject().put("id", id).put("ok", found); if (!found) r.put("error", error); results.put(r);
                }
                // The index is written even when no event changed.
                writeIndex(index);
                return new JSONObject().put("results", results);
            } catch (Exception ignored) { return new JSONObject(); }
        }
    }

    public boolean deleteEvent(String id) {
        // Stamps deletedAt on every entry with this id, including ones already deleted, and writes
        // the file only if at least one entry matched.
        synchronized (lock) { JSONObject index = readIndex(); JSONArray events = index.optJSONArray("events"); boolean changed = false; if (events != null) for (int i = 0; i < events.length(); i++) { JSONObject e = events.optJSONObject(i); if (e != null && id.equals(e.optString("id"))) { try { e.put("deletedAt", System.currentTimeMillis()); changed = true; } catch (Exception ignored) {} } } if (changed) writeIndex(index); return changed; }
    }

    public boolean protectEvent(String id, boolean value) {
        // Sets the flag on every entry with this id, and writes only when at least one matched.
        synchronized (lock) { JSONObject index = readIndex(); JSONArray events = index.optJSONArray("events"); boolean changed = false; if (events != null) for (int i = 0; i < events.length(); i++) { JSONObject e = events.optJSONObject(i); if (e != null && id.equals(e.optString("id"))) { try { e.put("protected", value); changed = true; } catch (Exception ignored) {} } } if (changed) writeIndex(index); return changed; }
    }

    /**
     * Reads the cached index, so a flag set within the last two seconds may not show here until
     * the cache expires or a write clears it.
     */
    public boolean isRecordingProtected(String id) { synchronized (lock) { JSONObject meta = cachedIndex().optJSONObject("recordings").optJSONObject(id); return meta != null && meta.optBoolean("protected", false); } }

    public void setRecordingProtected(String id, boolean value) {
        // Creates the recording's metadata entry when it is missing, and swallows failures.
        synchronized (lock) { try { JSONObject index = readIndex(); JSONObject recordings = index.getJSONObject("recordings"); JSONObject meta = recordings.optJSONObject(id); if (meta == null) meta = new JSONObject(); meta.put("protected", value).put("updatedAt", System.currentTimeMillis()); recordings.put(id, meta); writeIndex(index); } catch (Exception ignored) {} }
    }

    public File recordingThumbnail(RecordingIndex.Rec rec) {
        try {
            File source = new File(rec.path); if (source.exists() == false) return null;
            // The key joins the id, file size, modification time and THUMB_VERSION, so a changed
            // recording or a raised version produces a new file name.
            String key = rec.id + "-" + source.length() + "-" + source.lastModified() + "-tv" + THUMB_VERSION; File thumb = new File(recThumbDir, key + ".jpg");
            if (thumb.exists() && thumb.length() > 0) return thumb;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // MP4 files are read directly, and any other name is read from the file that
                // RecordingPlaybackCache.playable returns.
                String data = rec.name.toLowerCase(Locale.US).endsWith(".mp4") ? source.getAbsolutePath() : new RecordingPlaybackCache(ctx, null).playable(rec).getAbsolutePath();
                // Takes the sync frame closest to 3,000,000 microseconds, which is 3 seconds in,
                // and returns null when no frame can be extracted.
                retriever.setDataSource(data); Bitmap frame = retriever.getFrameAtTime(3000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC); if (frame == null) return null;
                // Scales to a fixed 320x180 whatever the source aspect ratio.
                Bitmap scaled = Bitmap.createScaledBitmap(frame, 320, 180, true); try (FileOutputStream out = new FileOutputStream(thumb)) { scaled.compress(Bitmap.CompressFormat.JPEG, 80, out); }
                return thumb;
            } finally { try { retriever.release(); } catch (Exception ignored) {} }
        } catch (Exception error) { AppLog.i("recording thumb failed " + rec.id + " " + error.getClass().getSimpleName()); return null; }
    }

    public JSONObject storageJson(RecordingIndex index) throws Exception {
        long snapshots = size(snapDir); long thumbs = size(new File(ctx.getExternalFilesDir(null), "thumbs")); long playback = size(playbackDir); long encoder = size(new File(ctx.getExternalFilesDir(null), "encoder"));
        // The manufacturer figure is everything the recording index reports as used, total minus
        // free, not only recordings.
        return new JSONObject().put("manufacturerBytes", index.total() - index.free()).put("ownMp4Bytes", encoder).put("snapshotBytes", snapshots).put("eventClipBytes", size(eventClipDir)).put("playbackCacheBytes", playback).put("thumbnailCacheBytes", thumbs).put("freeBytes", index.free());
    }
    /**
     * Walks folders recursively and counts only deleted files; folders are kept, even when they
     * end up empty.
     */
    private int deleteFiles(File dir, NameFilter filter) { File[] files = dir.listFiles(); int count = 0; if (files != null) for (File file : files) { if (file.isDirectory()) count += deleteFiles(file, filter); else if (filter.accept(file.getName()) && file.delete()) count++; } return count; }
    /**
     * Adds up file sizes recursively, and an unreadable or missing folder counts as 0.
     */
    private long size(File dir) { File[] files = dir.listFiles(); long total = 0; if (files != null) for (File file : files) total += file.isDirectory() ? size(file) : file.length(); return total; }
    public JSONObject cleanupEventClips(long limit) throws Exception {
        synchronized (lock) {
            JSONObject index = readIndex(); HashSet<String> protectedIds = new HashSet<>(); JSONArray events = index.optJSONArray("events");
            // Collects the ids of live protected events; their clips are kept whatever the age or
            // size.
            if (events != null) for (int i = 0; i < events.length(); i++) { JSONObject event = events.optJSONObject(i); if (event != null && event.optBoolean("protected", false) && event.optLong("deletedAt", 0) == 0) protectedIds.add(event.optString("id")); }
            File[] files = eventClipDir.listFiles((dir, name) -> name.endsWith(".mp4") || name.endsWith(".h264") || name.endsWith(".json")); int deleted = 0; long freed = 0, used = size(eventClipDir);
            // Works from oldest to newest, deleting unprotected clips while the folder is over the
            // limit, and after that only clips older than 7 days (604800000 ms). For example, with
            // a 100 MB limit and 150 MB used, oldest files of 30 MB and 25 MB are deleted,
            // bringing usage to 95 MB.
            if (files != null) { Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified())); for (File file : files) { String id = file.getName().replaceFirst("\\.(mp4|h264|json)$", ""); if (protectedIds.contains(id)) continue; if (used > limit || file.lastModified() <= System.currentTimeMillis() - 7L * 86400000L) { long size = file.length(); if (file.delete()) { deleted++; freed += size; used -= size; } } } }
            // The remaining size is measured again from disk instead of taken from the running
            // total.
            return new JSONObject().put("deleted", deleted).put("deletedBytes", freed).put("remainingBytes", size(eventClipDir)).put("maxBytes", limit).put("protectedEventsKept", protectedIds.size());
        }
    }
    public int clearPlaybackCache() { return deleteFiles(playbackDir, name -> name.endsWith(".mp4") || name.endsWith(".partial")); }
    /**
     * Clears the whole thumbs tree recursively, which covers both snapshot and recording
     * thumbnails.
     */
    public int clearThumbs() { return deleteFiles(new File(ctx.getExternalFilesDir(null), "thumbs"), name -> true); }
    /**
     * Checks for "links", then "rechts", then "heck", case-insensitively, and any other name falls
     * back to "Front".
     */
    private String cameraFromName(String name) { String lower = name.toLowerCase(Locale.US); return lower.contains("links") ? "Links" : lower.contains("rechts") ? "Rechts" : lower.contains("heck") ? "Heck" : "Front"; }
    /**
     * URLEncoder writes spaces as "+", and replacing them with "%20" makes the result valid inside
     * a URL path.
     */
    private String enc(String value) throws Exception { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
    private boolean isImage(String name) { String lower = name.toLowerCase(Locale.US); return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg"); }
    /**
     * Accepts the name only when its canonical path is the root itself or lies under the root plus
     * a separator. The separator check stops a sibling such as "snapshots2" from matching the
     * "snapshots" prefix, and an I/O error yields null.
     */
    private File safe(File root, String name) { try { File file = new File(root, name); String rootPath = root.getCanonicalPath(); String path = file.getCanonicalPath(); return path.equals(rootPath) || path.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator) ? file : null; } catch (Exception error) { return null; } }
    /**
     * Lets deleteFiles take lambdas that filter on the bare file name.
     */
    private interface NameFilter { boolean accept(String name); }
}
