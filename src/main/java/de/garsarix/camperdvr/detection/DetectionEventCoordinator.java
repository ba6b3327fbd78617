/*
 * Turns analysis results into stored detection events. onResult picks one object per result,
 * applies a cooldown per camera and class, saves a JPEG snapshot, asks the recorder for a clip,
 * and appends the event to a JSON index file before sending optional notifications. The index is
 * rewritten whole through a temp file with a backup copy, and read recovers from either file.
 * Because onResult is synchronized, the index read-modify-write and the cooldown map are
 * serialized within one instance.
 */
package de.garsarix.camperdvr.detection;

import android.content.Context;
import android.graphics.Bitmap;

import de.garsarix.camperdvr.events.DetectionEventRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetectionEventCoordinator {
    /**
     * last maps "camera:displayClass" to the time of the last accepted event for that key.
     */
    private final Context ctx; private final File snapDir, dbFile, bakFile, tmpFile; private final HashMap<String,Long> last=new HashMap<String,Long>();
    private final DetectionEventRecorder recorder; private final DetectionNotifier notifier; private final TelegramDvr telegram;
    /**
     * Snapshots and the index live under the app's external files directory. The telegram clip
     * provider resolves MP4 files through the recorder, so both use the same writer.
     */
    public DetectionEventCoordinator(Context c){ctx=c.getApplicationContext();snapDir=new File(ctx.getExternalFilesDir(null),"snapshots");File d=new File(ctx.getExternalFilesDir(null),"media-library");dbFile=new File(d,"index-v1.json");bakFile=new File(d,"index-v1.json.bak");tmpFile=new File(d,"index-v1.json.tmp");snapDir.mkdirs();d.mkdirs();recorder=new DetectionEventRecorder(ctx);notifier=new DetectionNotifier(ctx);telegram=new TelegramDvr(ctx,new TelegramDvr.ClipProvider(){@Override public File mp4(String id){return recorder.writer().playableMp4(id);}});
    }
    public void start(){recorder.start();}
    public void stop(){recorder.stop();}
    public File clipFile(String id){return recorder.writer().fileForEvent(id);}
    public File clipMp4(String id){return recorder.writer().playableMp4(id);}
    public JSONObject clipStatus(){return recorder.status();}
    public synchronized int onResult(DetectionResult r,DetectionConfig cfg){
        if(r==null||r.objects==null||r.objects.isEmpty())return 0;
        // Ein Ereignis pro Analyse, nicht fuer jedes erkannte Objekt einzeln.
        // Das wahrscheinlichste Objekt wird verwendet.
        long n=System.currentTimeMillis(); if(!recorder.ready())return 0; DetectedObject obj=null; for(DetectedObject o:r.objects) if(obj==null||o.confidence>obj.confidence) obj=o; if(obj==null)return 0; String k=r.camera+":"+obj.displayClass; Long t=last.get(k); if(t!=null&&n-t<cfg.cooldownMs)return 0; last.put(k,n);
        // Description example: className person with confidence 0.873 gives "person 87%". The id
        // uses the creation time to the millisecond; the snapshot name uses the frame timestamp.
        try{String snap=saveSnapshot(r);String id="evt-ai-"+new SimpleDateFormat("yyyyMMdd-HHmmss-SSS",Locale.US).format(new Date(n));JSONObject e=new JSONObject();e.put("id",id).put("type","detection").put("camera",r.camera).put("createdAt",n).put("startedAt",r.timestampMs).put("snapshotId",snap).put("title",obj.displayClass+" erkannt").put("description",String.format(Locale.US,"%s %.0f%% · lokale Erkennung",obj.className,obj.confidence*100)).put("protected",false).put("reviewed",false).put("source","local-ai").put("confidence",obj.confidence).put("zoneIds",new JSONArray(obj.zoneIds));JSONArray arr=new JSONArray();for(DetectedObject o:r.objects)arr.put(o.json());e.put("objects",arr);JSONObject clip=recorder.clip(id,r.camera);if(clip!=null){e.put("clip",clip);e.put("clipUrl",clip.optString("clipUrl"));}
        // Notifications go out only after the index write succeeds, and any exception returns 0.
        // The snapshot file is passed only when saveSnapshot produced a name.
        JSONObject idx=read();idx.getJSONArray("events").put(e);write(idx);if(cfg.notificationsEnabled)notifier.notifyEvent(id,e.optString("title","KI-Ereignis"),r.camera+" · "+e.optString("description","lokale Erkennung"));if(cfg.telegramEnabled)telegram.onEvent(id,r.camera,e.optString("title","Ereignis"),e.optString("description",""),snap!=null&&snap.length()>0?new File(snapDir,snap):null);return 1;}catch(Exception ex){return 0;}}
    /**
     * Needs at least width*height*3 bytes of packed RGB and returns an empty name otherwise. Each
     * triple becomes an opaque ARGB pixel; for example, bytes 200,100,50 give 0xFFC86432. The file
     * time is set to the frame time, which newestSnapshot sorts by.
     */
    private String saveSnapshot(DetectionResult r)throws Exception{if(r.rgb==null||r.rgb.length<r.frameWidth*r.frameHeight*3)return "";int[] px=new int[r.frameWidth*r.frameHeight];int j=0;for(int i=0;i<px.length;i++){int R=r.rgb[j++]&255,G=r.rgb[j++]&255,B=r.rgb[j++]&255;px[i]=0xff000000|(R<<16)|(G<<8)|B;}Bitmap b=Bitmap.createBitmap(px,r.frameWidth,r.frameHeight,Bitmap.Config.ARGB_8888);String name="detection-"+safe(r.camera)+"-"+new SimpleDateFormat("yyyyMMdd-HHmmss-SSS",Locale.US).format(new Date(r.timestampMs))+".jpg";File f=new File(snapDir,name);try(FileOutputStream o=new FileOutputStream(f)){b.compress(Bitmap.CompressFormat.JPEG,88,o);}f.setLastModified(r.timestampMs);return name;}
    /**
     * "Front Cam" becomes "front-cam", and null becomes "kamera".
     */
    private String safe(String s){return s==null?"kamera":s.toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]","-");}
    /**
     * Missing top-level keys are added so older or partial index files still accept appended
     * events. A missing file is taken from the .tmp a write left behind; a missing or unreadable
     * one is read from the backup, and only without a backup treated as empty.
     */
    private JSONObject read(){try{if(!dbFile.exists())tmpFile.renameTo(dbFile);if(!dbFile.exists()&&!bakFile.exists())return empty();byte[] b=new byte[(int)dbFile.length()];try(FileInputStream i=new FileInputStream(dbFile)){i.read(b);}JSONObject j=new JSONObject(new String(b,"UTF-8"));if(!j.has("events"))j.put("events",new JSONArray());if(!j.has("snapshots"))j.put("snapshots",new JSONObject());if(!j.has("recordings"))j.put("recordings",new JSONObject());if(!j.has("playbackCache"))j.put("playbackCache",new JSONObject());return j;}catch(Exception e){try{if(bakFile.exists()){byte[] b=new byte[(int)bakFile.length()];try(FileInputStream i=new FileInputStream(bakFile)){i.read(b);}return new JSONObject(new String(b,"UTF-8"));}}catch(Exception ignored){}try{return empty();}catch(Exception x){return new JSONObject();}}}
    /**
     * A new index skeleton with schema version 1 and all four collections empty.
     */
    private JSONObject empty()throws Exception{return new JSONObject().put("schemaVersion",1).put("snapshots",new JSONObject()).put("recordings",new JSONObject()).put("events",new JSONArray()).put("playbackCache",new JSONObject()).put("updatedAt",System.currentTimeMillis());}
    /**
     * Order matters: the old index is copied to .bak, the new content is synced to .tmp, the old
     * index is deleted, and .tmp is renamed. If the process stops after the delete, read renames
     * the .tmp into place.
     */
    private void write(JSONObject j)throws Exception{if(dbFile.exists())copy(dbFile,bakFile);j.put("schemaVersion",1).put("updatedAt",System.currentTimeMillis());byte[] b=j.toString().getBytes("UTF-8");try(FileOutputStream o=new FileOutputStream(tmpFile)){o.write(b);o.flush();o.getFD().sync();}if(dbFile.exists())dbFile.delete();if(!tmpFile.renameTo(dbFile))throw new IOException("rename failed");}
    /**
     * Copies in 64 KiB chunks and syncs, so the backup is on disk before the index is replaced.
     */
    private void copy(File a,File b)throws IOException{try(FileInputStream i=new FileInputStream(a);FileOutputStream o=new FileOutputStream(b)){byte[] x=new byte[65536];int n;while((n=i.read(x))>0)o.write(x,0,n);o.flush();o.getFD().sync();}}
    /**
     * Picks the .jpg with the latest modification time; returns null when the directory cannot be
     * listed or holds none.
     */
    private File newestSnapshot(){try{File[] fs=snapDir.listFiles();if(fs==null)return null;File best=null;for(File f:fs)if(f.getName().endsWith(".jpg") && (best==null||f.lastModified()>best.lastModified()))best=f;return best;}catch(Exception e){return null;}}
    public boolean testTelegram(){try{return telegram.testSync(newestSnapshot());}catch(Exception e){return false;}}
    /**
     * Falls back to the recorder's raw event file when no non-empty MP4 exists.
     */
    public boolean testVideo(String id){try{File f=recorder.writer().playableMp4(id); if(f==null||!f.exists()||f.length()==0)f=recorder.writer().fileForEvent(id); return telegram.sendVideoNow(f,"🎥 Test-Video · "+id);}catch(Exception e){return false;}}
}
