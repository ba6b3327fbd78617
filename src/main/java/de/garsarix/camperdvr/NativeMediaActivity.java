/*
 * Native media library screen that lists recordings, events or snapshots, one tab at a time, in
 * views built in code. Each load() increments loadGen, fetches data on a new background thread,
 * then renders rows on the UI thread. Any result or thumbnail tagged with an older generation is
 * dropped. Rows queue thumbnail decoding on a single-thread executor, so thumbnails arrive one at
 * a time in list order. The mode field picks the source: 0 recordings, 1 events, 2 snapshots.
 */
package de.garsarix.camperdvr;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.recording.RecordingIndex;
import de.garsarix.camperdvr.ui.Cockpit;
import de.garsarix.camperdvr.ui.Theme;
import de.garsarix.camperdvr.web.MediaLibrary;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native Bibliothek: Aufnahmen, Events, Fotos ohne WebView. */
public class NativeMediaActivity extends Activity {
    /**
     * loadGen counts load() calls, and background callbacks compare against it to spot stale work.
     * df prints day.month. hour:minute without a year. thumbExec is created in onCreate and shut
     * down in onDestroy.
     */
    private DvrServiceConnector dvr; private RecordingIndex idx; private MediaLibrary media; private LinearLayout list; private int mode = 0; private int loadGen = 0; private SimpleDateFormat df = new SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY); private ExecutorService thumbExec;
    /**
     * Order matters here. The executor must exist before build() and load() run, and build() must
     * create list before load() clears it. A tab extra of "events" opens the events tab; any other
     * value or no extra keeps recordings.
     */
    @Override public void onCreate(Bundle b){ super.onCreate(b); Theme.sync(this); dvr=DvrServiceConnector.get(this); idx=new RecordingIndex(this); media=new MediaLibrary(this,dvr); thumbExec=Executors.newSingleThreadExecutor(); String tab=getIntent().getStringExtra("tab"); if("events".equals(tab)) mode=1; build(); load(); }
    /**
     * shutdownNow interrupts pending thumbnail work, and row() checks isShutdown so no new tasks
     * are queued afterwards.
     */
    @Override protected void onDestroy(){ if(thumbExec!=null) thumbExec.shutdownNow(); super.onDestroy(); }
    /**
     * Zero width with weight 1 makes the four tab buttons split the row equally, each with a 4 dp
     * margin on every side.
     */
    private LinearLayout.LayoutParams cell(){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); int m=Theme.dp(this,4); p.setMargins(m,m,m,m); return p; }
    /**
     * Each tab button sets mode and reloads, and Aktualisieren reloads the current mode. list sits
     * inside root, which scrolls as one block, so every row stays a real view.
     */
    private void build(){ Cockpit.Frame f=Cockpit.scaffold(this,1,i->nav(i)); f.topbar.addView(Cockpit.crumbTitle(this,"Bibliothek","Medien")); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); int p=Theme.dp(this,22); root.setPadding(p,p,p,p); LinearLayout tabs=new LinearLayout(this); tabs.setOrientation(LinearLayout.HORIZONTAL); Button bRec=Cockpit.ghost(this,"Aufnahmen"), bEv=Cockpit.ghost(this,"Events"), bFoto=Cockpit.ghost(this,"Fotos"), bRef=Cockpit.ghost(this,"Aktualisieren"); bRec.setOnClickListener(v->{mode=0;load();}); bEv.setOnClickListener(v->{mode=1;load();}); bFoto.setOnClickListener(v->{mode=2;load();}); bRef.setOnClickListener(v->load()); for(Button b:new Button[]{bRec,bEv,bFoto,bRef}) tabs.addView(b,cell()); root.addView(tabs); list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); root.addView(list,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); ScrollView sv=new ScrollView(this); sv.addView(root); f.content.addView(sv); setContentView(f.root); }
    /**
     * Indices 1 and 2 stay on this screen and only switch tabs. Every index above 4 opens
     * settings.
     */
    private void nav(int i){ if(i==0) startActivity(new Intent(this,LiveActivity.class)); else if(i==1){mode=0;load();} else if(i==2){mode=1;load();} else if(i==3) startActivity(new Intent(this,NativeDetectionActivity.class)); else if(i==4) startActivity(new Intent(this,NativeStorageActivity.class)); else startActivity(new Intent(this,NativeSettingsActivity.class)); }
    /**
     * Row with no thumbnail loader, used for the placeholder, empty-state and error rows.
     */
    private void row(String t,String s,View.OnClickListener cl){ row(null,t,s,cl); }
    /**
     * Appends a card with a 104×60 dp dark thumbnail box plus title and subtitle. The loader runs
     * on thumbExec with the generation captured at this moment. The bitmap is set only if loadGen
     * is unchanged once it reaches the UI thread, so a slow thumbnail from an earlier load never
     * lands in the current list. Loader exceptions and null bitmaps leave the box empty.
     */
    private void row(final Callable<Bitmap> thumbLoader,String t,String s,View.OnClickListener cl){ LinearLayout c=Cockpit.card(this); LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL); final ImageView th=new ImageView(this); th.setScaleType(ImageView.ScaleType.CENTER_CROP); th.setBackgroundColor(0xFF10141B); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(Theme.dp(this,104),Theme.dp(this,60)); tp.rightMargin=Theme.dp(this,14); r.addView(th,tp); LinearLayout txt=new LinearLayout(this); txt.setOrientation(LinearLayout.VERTICAL); txt.addView(Cockpit.text(this,t,15,Theme.TEXT,Typeface.BOLD)); txt.addView(Cockpit.text(this,s,13,Theme.MUTED,Typeface.NORMAL)); r.addView(txt,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); c.addView(r); if(cl!=null) c.setOnClickListener(cl); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.topMargin=Theme.dp(this,8); list.addView(c,lp); if(thumbLoader!=null&&thumbExec!=null&&!thumbExec.isShutdown()){ final int gen=loadGen; thumbExec.execute(()->{ try{ final Bitmap b=thumbLoader.call(); if(b!=null) runOnUiThread(()->{ if(gen==loadGen) th.setImageBitmap(b); }); }catch(Exception ignored){} }); } }
    /**
     * dt shows "-" for zero or negative times, such as a missing createdAt. mb divides by 1048576
     * and uses a dot as decimal separator: 1572864 bytes gives "1.5 MB".
     */
    private String dt(long ms){ return ms>0?df.format(new Date(ms)):"-"; } private String mb(long b){ return String.format(Locale.US,"%.1f MB",b/1048576d); }
    /**
     * Returns null for a null or absent file. BitmapFactory.decodeFile also yields null when it
     * cannot decode, and row() treats that as no thumbnail.
     */
    private Bitmap dec(File f){ if(f==null||!f.exists()) return null; return BitmapFactory.decodeFile(f.getAbsolutePath()); }
    /**
     * Clears the list and shows a placeholder row, then fetches on a background thread. mode is
     * read once into m, so a tab switch during the fetch does not change which renderer runs.
     * A result whose gen is no longer loadGen is dropped, so a slower earlier fetch never draws
     * over a newer one. Parse errors from the JSON renderers are caught on the UI thread and shown
     * as an error row.
     */
    private void load(){ final int gen=++loadGen; list.removeAllViews(); row("Lade…","Bitte kurz warten.",null); new Thread(()->{ try{ int m=mode; if(m==0){ idx.scan(); runOnUiThread(()->{ if(gen!=loadGen) return; list.removeAllViews(); loadRecordings(); }); } else if(m==1){ String json=media.eventsJson(); runOnUiThread(()->{ if(gen!=loadGen) return; try{ list.removeAllViews(); loadEvents(json);}catch(Exception e){ list.removeAllViews(); row("Fehler",e.toString(),null);} }); } else { String json=media.snapshotsJson(); runOnUiThread(()->{ if(gen!=loadGen) return; try{ list.removeAllViews(); loadSnapshots(json);}catch(Exception e){ list.removeAllViews(); row("Fehler",e.toString(),null);} }); }}catch(Exception e){ runOnUiThread(()->{ if(gen!=loadGen) return; list.removeAllViews(); row("Fehler",e.toString(),null); }); } },"native-media-load").start(); }
    /**
     * Runs on the UI thread after idx.scan() has finished in the background. Sorts newest mtime
     * first. Only names ending in .mp4, in any letter case, request a thumbnail. A tap opens the
     * player with the recording id.
     */
    private void loadRecordings(){ List<RecordingIndex.Rec> all=idx.all(); Collections.sort(all,(a,b)->Long.compare(b.mtime,a.mtime)); for(RecordingIndex.Rec r:all){ final RecordingIndex.Rec rec=r; row(()->{ if(!rec.name.toLowerCase(Locale.US).endsWith(".mp4")) return null; return dec(media.recordingThumbnail(rec)); },r.name,dt(r.mtime)+" · "+mb(r.size)+" · "+r.status+" · "+r.res,v->{Intent in=new Intent(this,NativeVideoPlayerActivity.class); in.putExtra("recordingId",rec.id); startActivity(in);}); } if(all.isEmpty()) row("Keine Aufnahmen","Noch keine Dateien gefunden.",null); }
    /**
     * Throws if json is not an array, and load() turns that into an error row. The title falls
     * back from title to type to "Event", with a lock prefix for protected events. A thumbnail is
     * requested only when snapshotId is non-empty.
     */
    private void loadEvents(String json) throws Exception{ JSONArray a=new JSONArray(json); for(int i=0;i<a.length();i++){ JSONObject o=a.getJSONObject(i); final String id=o.optString("id"); final String shot=o.optString("snapshotId",""); Callable<Bitmap> loader=()->shot.length()>0?dec(media.thumbForSnapshot(shot)):null; row(loader,(o.optBoolean("protected")?"🔒 ":"")+o.optString("title",o.optString("type","Event")),dt(o.optLong("createdAt"))+" · "+o.optString("camera")+" · "+o.optString("source")+" · geprüft: "+o.optBoolean("reviewed"),v->{Intent in=new Intent(this,NativeEventDetailActivity.class); in.putExtra("eventId",id); startActivity(in);}); } if(a.length()==0) row("Keine Events","Noch keine lokalen KI- oder manuellen Events.",null); }
    /**
     * Favorites get a star, and a missing sizeBytes shows "0.0 MB". The snapshot id drives both
     * the thumbnail and the image viewer.
     */
    private void loadSnapshots(String json) throws Exception{ JSONArray a=new JSONArray(json); for(int i=0;i<a.length();i++){ JSONObject o=a.getJSONObject(i); final String id=o.optString("id"); row(()->dec(media.thumbForSnapshot(id)),(o.optBoolean("favorite")?"★ ":"")+o.optString("fileName"),dt(o.optLong("createdAt"))+" · "+o.optString("camera")+" · "+mb(o.optLong("sizeBytes")),v->{Intent in=new Intent(this,NativeImageViewerActivity.class); in.putExtra("snapshotId",id); startActivity(in);}); } if(a.length()==0) row("Keine Fotos","Noch keine Snapshots gespeichert.",null); }
}
