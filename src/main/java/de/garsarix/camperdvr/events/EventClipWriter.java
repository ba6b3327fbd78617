/*
 * Saves an event's buffered encoded H.264 frames into an "event-clips" directory under the app's
 * external files directory. It always tries to write a raw Annex-B file and an MP4 track, and it
 * writes a JSON sidecar describing whichever result is available. SPS/PPS and frame size come from
 * the frames themselves, with the EncodedFrameDistributor singleton as fallback. Later,
 * playableMp4 serves a cached .fix.mp4, rebuilds one from the raw file at fixed 15 fps timing, or
 * falls back to the first .mp4. Every file name comes from the event id sanitized the same way, so
 * write, playableMp4 and fileForEvent must keep that rule identical.
 */
package de.garsarix.camperdvr.events;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import de.garsarix.camperdvr.stream.EncodedFrame;
import de.garsarix.camperdvr.stream.EncodedFrameDistributor;
import de.garsarix.camperdvr.stream.H264NalParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Creates event clips when possible.  The encoded H.264 frames are always
 * written as raw Annex-B bytes; MediaMuxer additionally stores them as a real
 * MP4 track when codec config is available.  If that fails, the raw clip
 * remains available.
 */
public class EventClipWriter {
    /**
     * Shared directory for the .h264, .mp4, .fix.mp4 and .json files of every event.
     */
    private final File dir;

    public EventClipWriter(Context context) {
        dir = new File(context.getExternalFilesDir(null), "event-clips");
        // The directory is created once here, and none of the writers below create it again.
        dir.mkdirs();
    }

    /** Writes the frames to a raw .h264 clip, an MP4 clip if possible, and a JSON sidecar. */
    public JSONObject write(String eventId, String cameraId, List<EncodedFrame> frames) throws Exception {
        // Returns null without touching any file when there is nothing to save.
        if (frames == null || frames.isEmpty()) return null;
        // Characters other than letters, digits, underscore, dot and hyphen become underscores, so
        // "cam 1/evt:7" becomes "cam_1_evt_7". Distinct ids can therefore map to the same files.
        String safe = eventId.replaceAll("[^a-zA-Z0-9_.-]", "_");
        File mp4 = new File(dir, safe + ".mp4");
        File raw = new File(dir, safe + ".h264");
        // The raw file is written first, whether or not muxing succeeds later.
        int rawFrames = writeRaw(raw, frames);
        JSONObject mp4Info = writeMp4(mp4, frames);
        // Null only when both outputs failed.
        if (mp4Info == null && rawFrames == 0) return null;
        // MP4 metadata is used unchanged when muxing succeeded. Only this raw fallback adds
        // "camera", and its clipUrl uses the unsanitized eventId.
        JSONObject out = mp4Info != null ? mp4Info : new JSONObject()
                .put("clipId", raw.getName())
                .put("clipUrl", "/api/v1/events/" + eventId + "/clip")
                .put("mimeType", "video/h264")
                .put("container", "raw-h264-annexb")
                .put("camera", cameraId)
                .put("frameCount", rawFrames)
                .put("sizeBytes", raw.length());
        // Added in both cases. If writeRaw deleted the empty raw file, File.length reports 0.
        out.put("rawClipId", raw.getName()).put("rawSizeBytes", raw.length());
        // Any earlier sidecar for the same sanitized id is overwritten.
        try (FileOutputStream sidecar = new FileOutputStream(new File(dir, safe + ".json"))) {
            sidecar.write(out.toString().getBytes("UTF-8"));
        }
        return out;
    }

    /**
     * Frames flagged as codec config are skipped, so SPS/PPS reach the raw file only when they are
     * embedded in ordinary frames. Returns the number of frames written.
     */
    private int writeRaw(File raw, List<EncodedFrame> frames) throws IOException {
        int written = 0;
        try (FileOutputStream out = new FileOutputStream(raw)) {
            for (EncodedFrame f : frames) {
                if (f.data == null || f.codecConfig) continue;
                // Each NAL unit returned by split is written after a four-byte start code.
                writeAnnexB(out, f.data);
                written++;
            }
        }
        // The empty file is removed so playableMp4 does not try to remux it.
        if (written == 0) raw.delete();
        return written;
    }

    private JSONObject writeMp4(File mp4, List<EncodedFrame> frames) {
        MediaMuxer muxer = null;
        try {
            // The distributor's current config and size are defaults that in-band data below may
            // override.
            byte[] sps = EncodedFrameDistributor.get().sps;
            byte[] pps = EncodedFrameDistributor.get().pps;
            int width = EncodedFrameDistributor.get().width;
            int height = EncodedFrameDistributor.get().height;
            List<EncodedFrame> video = new ArrayList<>();
            for (EncodedFrame f : frames) {
                if (f.data == null) continue;
                // Config frames are scanned too, and the last SPS/PPS found in the list wins.
                H264NalParser.CodecConfig config = H264NalParser.extractConfig(f.data);
                if (config.sps != null) sps = config.sps;
                if (config.pps != null) pps = config.pps;
                if (f.codecConfig) continue;
                // Size comes from the latest frame that reports a positive width.
                if (f.width > 0) { width = f.width; height = f.height; }
                video.add(f);
            }
            while (!video.isEmpty() && !video.get(0).keyFrame) video.remove(0);
            // Returns before any file is created when there is no key frame or no SPS/PPS.
            if (video.isEmpty() || sps == null || pps == null) return null;

            muxer = new MediaMuxer(mp4.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            // Codec-specific data is passed with a start-code prefix.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(start(sps)));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(start(pps)));
            int track = muxer.addTrack(format);
            muxer.start();
            long first = video.get(0).ptsUs;
            long last = first;
            int keys = 0;
            for (EncodedFrame frame : video) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.offset = 0;
                info.size = frame.data.length;
                // Timestamps are rebased to the first kept frame and clamped at 0. A first pts of
                // 5000000 and a frame at 5066000 give 66000.
                info.presentationTimeUs = Math.max(0, frame.ptsUs - first);
                info.flags = frame.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                last = frame.ptsUs;
                if (frame.keyFrame) keys++;
                muxer.writeSampleData(track, ByteBuffer.wrap(frame.data), info);
            }
            muxer.stop();
            muxer.release();
            // Clearing the reference keeps the catch block from releasing a stopped muxer again.
            muxer = null;
            return new JSONObject()
                    .put("clipId", mp4.getName())
                    .put("clipUrl", "/api/v1/events/" + mp4.getName().replace(".mp4", "") + "/clip")
                    .put("mimeType", "video/mp4")
                    .put("container", "mp4")
                    .put("frameCount", video.size())
                    .put("keyFrames", keys)
                    .put("durationMs", Math.max(0, (last - first) / 1000L))
                    .put("sizeBytes", mp4.length())
                    .put("width", width)
                    .put("height", height);
        } catch (Exception e) {
            // Any failure deletes the partial MP4 and returns null, which makes write fall back to
            // the raw metadata.
            if (muxer != null) try { muxer.release(); } catch (Exception ignored) {}
            mp4.delete();
            return null;
        }
    }

    /**
     * Returns a playable MP4: the cached .fix.mp4, a raw .h264 clip
     * repackaged into an MP4 track on demand, or the original .mp4.
     */
    public File playableMp4(String eventId) {
        String safe = eventId.replaceAll("[^a-zA-Z0-9_.-]", "_");
        File fixed = new File(dir, safe + ".fix.mp4");
        // A non-empty repaired file from an earlier call is reused.
        if (fixed.exists() && fixed.length() > 0) return fixed;
        File raw = new File(dir, safe + ".h264");
        if (raw.exists()) {
            // The remux writes to the .fix.mp4 path, so the next call returns it from the check
            // above.
            File repaired = remuxAnnexB(raw, fixed);
            if (repaired != null) return repaired;
        }
        File legacy = new File(dir, safe + ".mp4");
        // Null when no playable file exists.
        return (legacy.exists() && legacy.length() > 0) ? legacy : null;
    }

    private File remuxAnnexB(File raw, File mp4) {
        MediaMuxer muxer = null;
        try {
            List<H264NalParser.Nal> nals = H264NalParser.split(readAll(raw));
            byte[] sps = null;
            byte[] pps = null;
            for (H264NalParser.Nal nal : nals) {
                // Only the first SPS (type 7) and first PPS (type 8) in the file are kept.
                if (nal.type == 7 && sps == null) sps = nal.data;
                else if (nal.type == 8 && pps == null) pps = nal.data;
            }
            if (sps == null) sps = EncodedFrameDistributor.get().sps;
            if (pps == null) pps = EncodedFrameDistributor.get().pps;
            if (sps == null || pps == null) return null;

            int width = EncodedFrameDistributor.get().width;
            int height = EncodedFrameDistributor.get().height;
            // Falls back to 1280x720 when the distributor has no size.
            if (width <= 0 || height <= 0) { width = 1280; height = 720; }

            // Group NAL units into access units, one slice NAL per sample;
            // an IDR slice marks the sample as a key frame.
            List<byte[]> accessUnits = new ArrayList<>();
            List<Boolean> keyFlags = new ArrayList<>();
            ByteArrayOutputStream current = new ByteArrayOutputStream();
            boolean currentHasVcl = false;
            boolean currentKey = false;
            byte[] startCode = new byte[] { 0, 0, 0, 1 };
            for (H264NalParser.Nal nal : nals) {
                boolean vcl = nal.type == 1 || nal.type == 5;
                // Each slice after one already collected starts a new sample, so SPS and PPS
                // preceding a slice travel with it. SPS,PPS,IDR,P becomes [SPS PPS IDR],[P].
                if (vcl && currentHasVcl) {
                    accessUnits.add(current.toByteArray());
                    keyFlags.add(currentKey);
                    current = new ByteArrayOutputStream();
                    currentHasVcl = false;
                    currentKey = false;
                }
                current.write(startCode);
                current.write(nal.data);
                if (vcl) {
                    currentHasVcl = true;
                    if (nal.type == 5) currentKey = true;
                }
            }
            // Trailing NAL units with no slice after them are dropped.
            if (currentHasVcl) {
                accessUnits.add(current.toByteArray());
                keyFlags.add(currentKey);
            }
            // Samples before the first IDR are discarded, as in writeMp4.
            while (!accessUnits.isEmpty() && !keyFlags.get(0)) {
                accessUnits.remove(0);
                keyFlags.remove(0);
            }
            if (accessUnits.isEmpty()) return null;

            muxer = new MediaMuxer(mp4.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(start(sps)));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(start(pps)));
            int track = muxer.addTrack(format);
            muxer.start();
            long pts = 0;
            for (int i = 0; i < accessUnits.size(); i++) {
                byte[] data = accessUnits.get(i);
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.offset = 0;
                info.size = data.length;
                info.presentationTimeUs = pts;
                info.flags = keyFlags.get(i) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(track, ByteBuffer.wrap(data), info);
                // Fixed 15 fps with integer division gives 66666 µs per sample, so 30 samples span
                // about 2 s regardless of the recorded timing.
                pts += 1000000L / 15L;
            }
            muxer.stop();
            muxer.release();
            muxer = null;
            // An empty output file counts as failure.
            return (mp4.exists() && mp4.length() > 0) ? mp4 : null;
        } catch (Exception ignored) {
            if (muxer != null) try { muxer.release(); } catch (Exception ex) {}
            try { mp4.delete(); } catch (Exception ignored2) {}
            return null;
        }
    }

    /**
     * Loads the whole raw clip into memory before splitting.
     */
    private byte[] readAll(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Builds the start-code-prefixed buffers used as csd-0 and csd-1.
     */
    private byte[] start(byte[] nal) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0,0,0,1});
        out.write(nal);
        return out.toByteArray();
    }

    private void writeAnnexB(OutputStream out, byte[] data) throws IOException {
        List<H264NalParser.Nal> nals = H264NalParser.split(data);
        for (H264NalParser.Nal nal : nals) {
            out.write(new byte[] {0,0,0,1});
            out.write(nal.data);
        }
    }

    /**
     * Unlike playableMp4, it checks only existence, not length, and never returns null. The .h264
     * path is returned even when that file does not exist.
     */
    public File fileForEvent(String eventId) {
        String safe = eventId.replaceAll("[^a-zA-Z0-9_.-]", "_");
        File fixed = new File(dir, safe + ".fix.mp4");
        if (fixed.exists()) return fixed;
        File mp4 = new File(dir, safe + ".mp4");
        if (mp4.exists()) return mp4;
        return new File(dir, safe + ".h264");
    }
}
