/*
 * Turns a recording into a file a player can open. An .mp4 is returned as it is, while a finished
 * main_*.ts stream is remuxed into a video-only H.264 MP4 under playback-cache in the app's
 * external files. playable checks the source and reuses a cached MP4 only if validateMp4 accepts
 * it; otherwise it writes a .partial file through remuxVideoOnly, renames it into place and
 * validates it again. The remux opens the source with separate MediaExtractor passes for track
 * formats, the SPS/PPS/IDR scan, sample counting and the copy into MediaMuxer. Failures become a
 * PrepException whose code is logged and rethrown.
 */
package de.garsarix.camperdvr.web;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.recording.RecordingIndex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public final class RecordingPlaybackCache {
    /**
     * Part of every cache key, so raising it makes each existing cached MP4 unreachable and forces
     * a fresh remux.
     */
    public static final int REMUX_VERSION = 5;

    private final Context ctx;
    private final RecordingIndex idx;

    public RecordingPlaybackCache(Context ctx, RecordingIndex idx) {
        // The application context is kept so the instance holds no reference to a shorter-lived
        // context.
        this.ctx = ctx.getApplicationContext();
        this.idx = idx;
    }

    /**
     * Returns either the source itself or a validated cached MP4, and throws PrepException (or
     * another exception from the remux) when neither can be produced. Each call blocks for at
     * least the 250 ms stability check on a .ts source, and on a cache miss for the full remux.
     */
    public File playable(RecordingIndex.Rec r) throws Exception {
        long started = System.currentTimeMillis();
        File source = new File(r.path);
        String id = r.id;
        // The .mp4 branch only checks existence, readability and a 1024-byte minimum; the TS rules
        // in validateSource and the MP4 structure check do not apply here.
        if (r.name.toLowerCase(Locale.US).endsWith(".mp4")) {
            if (!source.exists()) throw fail("SOURCE_NOT_FOUND", "source missing");
            if (!source.canRead()) throw fail("SOURCE_NOT_READABLE", "source unreadable");
            if (source.length() < 1024) throw fail("OUTPUT_EMPTY", "small mp4");
            AppLog.i("playback direct mp4 requestId=" + shortId() + " recordingId=" + id + " sourceType=mp4 sourceSize=" + source.length() + " elapsedMs=" + (System.currentTimeMillis() - started));
            return source;
        }
        validateSource(r, source);
        File cacheDir = new File(ctx.getExternalFilesDir(null), "playback-cache");
        cacheDir.mkdirs();
        // Leftover .partial and .tmp.mp4 files in the cache directory are removed before any new
        // write starts.
        cleanupPartials(cacheDir);
        String key = cacheKey(r, source);
        File cached = new File(cacheDir, key + ".mp4");
        if (cached.exists()) {
            try {
                // A cached file is trusted only after the same checks a fresh output gets; if they
                // fail it is deleted and rebuilt below.
                validateMp4(cached);
                AppLog.i("playback cache hit requestId=" + shortId() + " recordingId=" + id + " cacheKey=" + key + " cacheFileSize=" + cached.length() + " elapsedMs=" + (System.currentTimeMillis() - started));
                return cached;
            } catch (Exception invalid) {
                AppLog.i("playback cache corrupt recordingId=" + id + " cacheKey=" + key + " failureCode=CACHE_CORRUPT reason=" + invalid.getClass().getSimpleName());
                cached.delete();
            }
        }
        // Removes every cache file whose name starts with this recording id, such as entries keyed
        // to an older size, mtime or REMUX_VERSION.
        deleteCache(id);
        File partial = new File(cacheDir, key + ".partial");
        if (partial.exists()) partial.delete();
        Diag d = new Diag();
        d.requestId = shortId();
        d.recordingId = id;
        d.cacheKey = key;
        d.sourceSize = source.length();
        d.sourceMtime = source.lastModified();
        AppLog.i("playback prepare start " + d.base() + " sourceType=ts sourceExists=" + source.exists() + " sourceReadable=" + source.canRead() + " sourceComplete=" + !r.status.startsWith("temp"));
        try {
            // Output goes to .partial first, so a .mp4 under the cache key only appears after the
            // remux finished and the rename succeeded.
            remuxVideoOnly(source, partial, r, d);
            if (partial.length() < 1024) throw fail("OUTPUT_EMPTY", "output too small");
            if (!partial.renameTo(cached)) throw fail("UNKNOWN_PREPARE_ERROR", "rename failed");
            validateMp4(cached);
            AppLog.i("playback prepare ready " + d.base() + " outputSize=" + cached.length() + " elapsedMs=" + (System.currentTimeMillis() - started));
            return cached;
        } catch (Exception e) {
            // Both files are dropped on any failure so a half-written or invalid MP4 is never
            // found as a cache hit later.
            partial.delete(); cached.delete();
            // Codes come from PrepException; any other exception type is reported as
            // UNKNOWN_PREPARE_ERROR but is still rethrown unchanged.
            String code = e instanceof PrepException ? ((PrepException) e).code : "UNKNOWN_PREPARE_ERROR";
            AppLog.i("playback prepare failed " + d.base() + " failureCode=" + code + " exceptionClass=" + e.getClass().getSimpleName() + " sanitizedMessage=" + sanitize(e.getMessage()) + " elapsedMs=" + (System.currentTimeMillis() - started));
            throw e;
        }
    }

    /**
     * Combines id, a hash of the canonical path, size, mtime and remux version, e.g.
     * "42-<hex>-1048576-<mtime>-rv5"; any change to the source file yields a new key.
     */
    public String cacheKey(RecordingIndex.Rec r, File source) throws IOException {
        return r.id + "-" + Integer.toHexString(source.getCanonicalPath().hashCode()) + "-" + source.length() + "-" + source.lastModified() + "-rv" + REMUX_VERSION;
    }

    public void deleteCache(String id) {
        File dir = new File(ctx.getExternalFilesDir(null), "playback-cache");
        // Matches by name prefix, so every key variant of one recording is caught; a missing
        // directory gives null and nothing is deleted.
        File[] files = dir.listFiles((d,n)->n.startsWith(id));
        if (files != null) for (File f : files) try { f.delete(); } catch (Exception ignored) {}
    }

    private void cleanupPartials(File dir) {
        File[] files = dir.listFiles((d,n)->n.endsWith(".partial") || n.endsWith(".tmp.mp4"));
        if (files != null) for (File f : files) try { f.delete(); } catch (Exception ignored) {}
    }

    private void validateSource(RecordingIndex.Rec r, File f) throws Exception {
        if (!f.exists()) throw fail("SOURCE_NOT_FOUND", "source missing");
        if (!f.canRead()) throw fail("SOURCE_NOT_READABLE", "source unreadable");
        // Recordings still marked temp, or named temp_, are rejected before any reading.
        if (r.status.startsWith("temp") || r.name.startsWith("temp_")) throw fail("SOURCE_TEMPORARY", "source temporary");
        if (!r.name.startsWith("main_") || !r.name.endsWith(".ts")) throw fail("INVALID_VIDEO_FORMAT", "not main ts");
        // 1048576 bytes is the 1 MiB floor for a usable TS source.
        if (f.length() < 1048576) throw fail("INVALID_VIDEO_FORMAT", "source too small");
        // The length is read twice, 250 ms apart; a file that vanished or changed size in that
        // time is treated as rotated or still being written.
        long first = f.length(); Thread.sleep(250);
        if (!f.exists()) throw fail("SOURCE_ROTATED", "source rotated");
        if (f.length() != first) throw fail("SOURCE_TEMPORARY", "source not stable");
        // The first five 188-byte TS packets must each start with the 0x47 sync byte.
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] b = new byte[188*5];
            if (in.read(b) != b.length) throw fail("INVALID_VIDEO_FORMAT", "short ts");
            for (int i=0;i<5;i++) if ((b[i*188]&255)!=0x47) throw fail("INVALID_VIDEO_FORMAT", "missing ts sync");
        }
    }

    /**
     * Mutable diagnostics filled in while preparing; only the log lines read it, and base() gives
     * the ids shared by all of them.
     */
    static class Diag {
        String requestId, recordingId, cacheKey, mime; int trackCount,width,height; long duration,sourceSize,sourceMtime,sampleCount,samplesWritten,firstSampleTime=-1,lastSampleTime=-1;
        boolean extractorOpened, videoTrackFound, spsFound, ppsFound, idrFound, muxerStarted, audioTrackFound;
        String base(){return "requestId="+requestId+" recordingId="+recordingId+" cacheKey="+cacheKey;}
    }
    /**
     * Carries a short failure code beside the message; extending IOException lets it pass through
     * the methods that declare IOException.
     */
    static class PrepException extends IOException { String code; PrepException(String c,String m){super(m); code=c;} }
    /**
     * H.264 parameter sets found in the source and whether an IDR slice was seen.
     */
    static class Csd { byte[] sps,pps; boolean idr; }

    /**
     * Copies only the first video track into an MPEG-4 container, starting at its first IDR sample
     * and assigning new evenly spaced timestamps.
     */
    private void remuxVideoOnly(File source,File out,RecordingIndex.Rec r,Diag d) throws Exception {
        MediaExtractor ex=new MediaExtractor(); int video=-1; MediaFormat vf=null;
        try{ ex.setDataSource(source.getAbsolutePath()); d.extractorOpened=true; d.trackCount=ex.getTrackCount();
            for(int i=0;i<d.trackCount;i++){MediaFormat f=ex.getTrackFormat(i); String m=f.containsKey(MediaFormat.KEY_MIME)?f.getString(MediaFormat.KEY_MIME):""; if(m!=null&&m.startsWith("video/")&&video<0){video=i;vf=f;d.videoTrackFound=true;d.mime=m;if(f.containsKey(MediaFormat.KEY_WIDTH))d.width=f.getInteger(MediaFormat.KEY_WIDTH);if(f.containsKey(MediaFormat.KEY_HEIGHT))d.height=f.getInteger(MediaFormat.KEY_HEIGHT);if(f.containsKey(MediaFormat.KEY_DURATION))d.duration=f.getLong(MediaFormat.KEY_DURATION)/1000;} if(m!=null&&m.startsWith("audio/"))d.audioTrackFound=true;}
            if(video<0) throw fail("NO_VIDEO_TRACK","no video track");
        }catch(PrepException pe){throw pe;}catch(Exception e){throw fail("EXTRACTOR_OPEN_FAILED",e.toString());}finally{try{ex.release();}catch(Exception ignore){}}
        // Encoding cannot start without SPS, PPS and at least one IDR slice in the scanned part of
        // the stream.
        Csd csd=findCsd(source,video,vf,d); if(csd.sps==null) throw fail("SPS_NOT_FOUND","sps missing"); if(csd.pps==null) throw fail("PPS_NOT_FOUND","pps missing"); if(!csd.idr) throw fail("IDR_NOT_FOUND","idr missing");
        // Size falls back to r.res when the extractor gives none. Frame spacing is duration over
        // sample gaps: 60000 ms and 1801 samples give 60000000/1800 = 33333 µs, and with no
        // duration or one sample the default is 33333; the floor is 1 µs.
        int[] wh=(d.width>0&&d.height>0)?new int[]{d.width,d.height}:parseRes(r.res); long samples=countSamples(source,video); d.sampleCount=samples; long frameUs=Math.max(1,(r.durationMs>0&&samples>1)?(r.durationMs*1000L)/(samples-1):33333);
        // The output track is always declared as AVC, with SPS as csd-0 and PPS as csd-1.
        MediaFormat mf=MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,wh[0],wh[1]); mf.setByteBuffer("csd-0",ByteBuffer.wrap(csd.sps)); mf.setByteBuffer("csd-1",ByteBuffer.wrap(csd.pps));
        MediaExtractor se=new MediaExtractor(); MediaMuxer mux=null; boolean started=false; MediaCodec.BufferInfo info=new MediaCodec.BufferInfo(); int t=-1; long written=0; boolean idrWritten=false; long lastPts=-1;
        try{se.setDataSource(source.getAbsolutePath()); se.selectTrack(video); mux=new MediaMuxer(out.getAbsolutePath(),MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4); t=mux.addTrack(mf); mux.start(); started=true; d.muxerStarted=true; ByteBuffer buf=ByteBuffer.allocateDirect(2*1024*1024);
        // Skip samples until the first IDR frame; output timestamps are evenly spaced and strictly increasing.
        while(true){int track=se.getSampleTrackIndex(); if(track<0)break; if(track!=video){se.advance();continue;} buf.clear(); int read=se.readSampleData(buf,0); if(read<0)break; if(read>buf.capacity())throw fail("SAMPLE_WRITE_FAILED","sample too large"); byte[] data=new byte[read]; buf.position(0); buf.get(data); boolean key=containsNalType(data,5); if(!idrWritten){if(!key){se.advance();continue;} idrWritten=true; d.firstSampleTime=se.getSampleTime();} ByteBuffer b=ByteBuffer.wrap(data); long pts=written*frameUs; if(pts<=lastPts)pts=lastPts+1; info.set(0,read,pts,se.getSampleFlags()|(key?MediaCodec.BUFFER_FLAG_KEY_FRAME:0)); lastPts=pts; mux.writeSampleData(t,b,info); written++; d.samplesWritten=written; d.lastSampleTime=lastPts; if(written%1500==0)AppLog.i("playback remux progress "+d.base()+" samplesWritten="+written+" normalizedPtsUs="+lastPts); se.advance();}
        // Samples were read but none of them held an IDR NAL unit, so no sample was written.
        if(!idrWritten) throw fail("IDR_NOT_FOUND","no written idr");
        AppLog.i("playback remux complete "+d.base()+" samplesWritten="+written+" firstInputPts="+d.firstSampleTime+" lastOutputPts="+lastPts+" frameUs="+frameUs+" videoOnly=true");
        } catch(PrepException pe){throw pe;} catch(Exception e){throw fail(started?"SAMPLE_WRITE_FAILED":"MUXER_START_FAILED",e.toString());} finally{try{se.release();}catch(Exception ignore){} if(mux!=null&&started)try{mux.stop();}catch(Exception e){AppLog.i("playback muxer stop warning "+e);} if(mux!=null)try{mux.release();}catch(Exception ignore){}}
    }

    /**
     * A full pass over the file counting samples of the chosen track, used only to derive the
     * frame spacing.
     */
    private long countSamples(File f,int track)throws IOException{MediaExtractor e=new MediaExtractor();try{e.setDataSource(f.getAbsolutePath());e.selectTrack(track);long c=0;while(true){int t=e.getSampleTrackIndex();if(t<0)break;if(t==track)c++;e.advance();}return c;}finally{e.release();}}
    /**
     * Takes csd-0/csd-1 from the track format first, then scans at most 500 samples until SPS, PPS
     * and IDR are all seen; format values are kept over in-stream ones, and the first sample time
     * recorded here is overwritten during the remux.
     */
    private Csd findCsd(File f,int track,MediaFormat fmt,Diag d)throws IOException{Csd c=new Csd();try{if(fmt!=null&&fmt.containsKey("csd-0")){c.sps=bytes(fmt.getByteBuffer("csd-0"));d.spsFound=c.sps!=null;}if(fmt!=null&&fmt.containsKey("csd-1")){c.pps=bytes(fmt.getByteBuffer("csd-1"));d.ppsFound=c.pps!=null;}}catch(Exception ignore){} MediaExtractor e=new MediaExtractor();try{e.setDataSource(f.getAbsolutePath());e.selectTrack(track);ByteBuffer b=ByteBuffer.allocateDirect(2*1024*1024); for(int i=0;i<500&&(!d.spsFound||!d.ppsFound||!d.idrFound);i++){b.clear();int n=e.readSampleData(b,0); if(n<0)break; if(i==0)d.firstSampleTime=e.getSampleTime(); byte[] data=new byte[n]; b.position(0); b.get(data); for(byte[] nal:annexBNals(data)){int type=nalType(nal); if(type==7&&c.sps==null){c.sps=nal;d.spsFound=true;} if(type==8&&c.pps==null){c.pps=nal;d.ppsFound=true;} if(type==5){d.idrFound=true;c.idr=true;}} e.advance();}
        AppLog.i("playback h264 scan "+d.base()+" spsFound="+d.spsFound+" ppsFound="+d.ppsFound+" idrFound="+d.idrFound+" spsBytes="+(c.sps==null?0:c.sps.length)+" ppsBytes="+(c.pps==null?0:c.pps.length));
        }finally{e.release();} return c;}

    /**
     * Structural check: "ftyp" must appear in the first 4096 bytes and "moov" in those bytes or
     * the last 1 MiB.
     */
    private void validateMp4(File f)throws Exception{if(!f.exists())throw fail("OUTPUT_INVALID","missing mp4");if(f.length()<1024)throw fail("OUTPUT_EMPTY","small mp4");try(RandomAccessFile r=new RandomAccessFile(f,"r")){byte[] h=new byte[(int)Math.min(f.length(),4096)];r.readFully(h);String s=new String(h,"ISO-8859-1"); if(!s.contains("ftyp"))throw fail("OUTPUT_INVALID","missing ftyp");byte[] tail=new byte[(int)Math.min(f.length(),1048576)];r.seek(f.length()-tail.length);r.readFully(tail);String e=new String(tail,"ISO-8859-1"); if(!e.contains("moov")&&!s.contains("moov"))throw fail("OUTPUT_INVALID","missing moov");}
        // The first video/avc track must report positive width and height, a positive duration if
        // one is given, and must yield at least one sample.
        MediaExtractor e=new MediaExtractor();try{e.setDataSource(f.getAbsolutePath());boolean ok=false; for(int i=0;i<e.getTrackCount();i++){MediaFormat fmt=e.getTrackFormat(i); String m=fmt.containsKey(MediaFormat.KEY_MIME)?fmt.getString(MediaFormat.KEY_MIME):""; if("video/avc".equals(m)){ok=true; if(!fmt.containsKey(MediaFormat.KEY_WIDTH)||fmt.getInteger(MediaFormat.KEY_WIDTH)<=0)throw fail("OUTPUT_INVALID","bad width"); if(!fmt.containsKey(MediaFormat.KEY_HEIGHT)||fmt.getInteger(MediaFormat.KEY_HEIGHT)<=0)throw fail("OUTPUT_INVALID","bad height"); if(fmt.containsKey(MediaFormat.KEY_DURATION)&&fmt.getLong(MediaFormat.KEY_DURATION)<=0)throw fail("OUTPUT_INVALID","bad duration");e.selectTrack(i); if(e.readSampleData(ByteBuffer.allocate(2*1024*1024),0)<=0)throw fail("OUTPUT_INVALID","no samples");break;} }
        if(!ok)throw fail("OUTPUT_INVALID","no avc track");}finally{e.release();}}

    /**
     * Splits Annex B data at 3- and 4-byte start codes; each piece keeps its start code, loses
     * trailing zero bytes, and is dropped if nothing follows the start code. Data with no start
     * code yields an empty list.
     */
    public static ArrayList<byte[]> annexBNals(byte[] data){ArrayList<byte[]> out=new ArrayList<>();int i=0,start=-1;while(i<data.length-3){int sc=startCodeLength(data,i);if(sc>0){if(start>=0&&i>start)out.add(trimZeros(Arrays.copyOfRange(data,start,i)));start=i;i+=sc;}else i++;} if(start>=0&&data.length>start)out.add(trimZeros(Arrays.copyOfRange(data,start,data.length))); out.removeIf(a->a.length<=startCodeLength(a,0));return out;}
    public static boolean containsNalType(byte[] data,int wanted){for(byte[] n:annexBNals(data))if(nalType(n)==wanted)return true;return false;}
    /**
     * Returns the low five bits of the first byte after the start code, e.g. 0x65 gives 5 (IDR),
     * 0x67 gives 7 (SPS), 0x68 gives 8 (PPS); -1 when there is no start code or no byte after it.
     */
    public static int nalType(byte[] nal){int sc=startCodeLength(nal,0);return sc>0&&sc<nal.length?(nal[sc]&0x1f):-1;}
    /**
     * A match is reported only when at least one byte follows the start code.
     */
    public static int startCodeLength(byte[] d,int i){if(i+3<d.length&&d[i]==0&&d[i+1]==0&&d[i+2]==1)return 3;if(i+4<d.length&&d[i]==0&&d[i+1]==0&&d[i+2]==0&&d[i+3]==1)return 4;return 0;}
    /**
     * Replaces each start code with a 4-byte big-endian length: 00 00 01 65 AA becomes 00 00 00 02
     * 65 AA.
     */
    public static byte[] toAvcc(byte[] annex){ArrayList<byte[]> ns=annexBNals(annex);ByteArrayOutputStream os=new ByteArrayOutputStream();for(byte[] n:ns){int sc=startCodeLength(n,0);int len=n.length-sc;if(len<=0)continue;os.write((len>>>24)&255);os.write((len>>>16)&255);os.write((len>>>8)&255);os.write(len&255);os.write(n,sc,len);}return os.toByteArray();}
    private static byte[] trimZeros(byte[] a){int e=a.length;while(e>0&&a[e-1]==0)e--;return e==a.length?a:Arrays.copyOf(a,e);}    
    /**
     * Copies the whole buffer from position 0 without moving the caller's position; an empty
     * buffer gives null.
     */
    private byte[] bytes(ByteBuffer b){if(b==null)return null;ByteBuffer c=b.duplicate();c.position(0);byte[] r=new byte[c.remaining()];c.get(r);return r.length==0?null:r;}
    private PrepException fail(String c,String m){return new PrepException(c,m);}    
    /**
     * "1920x1080" gives {1920, 1080}; null, one part or non-numeric text falls back to {1280,
     * 720}.
     */
    private int[] parseRes(String s){try{String[] p=s.toLowerCase(Locale.US).split("x");return new int[]{Integer.parseInt(p[0].trim()),Integer.parseInt(p[1].trim())};}catch(Exception e){return new int[]{1280,720};}}
    /**
     * Each run from '/' up to the next space becomes "<path>", and double quotes become spaces, so
     * logged messages carry no file paths.
     */
    private String sanitize(String s){return s==null?"":s.replaceAll("/[^ ]+","<path>").replace('"',' ');}
    /**
     * Eight hex characters of a random UUID, only used to tie together the log lines of one
     * request.
     */
    private String shortId(){return UUID.randomUUID().toString().substring(0,8);}
}
