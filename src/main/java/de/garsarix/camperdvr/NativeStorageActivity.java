/*
 * Shows device storage use and runs cache and event-clip maintenance. onCreate builds the views
 * first, then calls refresh, which scans the recording index off the main thread. The scan result
 * from storageJson is posted back to show, which fills the usage bar and the breakdown text. Each
 * maintenance button asks for confirmation through confirm, calls the MediaLibrary, toasts the
 * count it returns and then refreshes again.
 */
package de.garsarix.camperdvr;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.recording.RecordingIndex;
import de.garsarix.camperdvr.ui.Cockpit;
import de.garsarix.camperdvr.ui.Theme;
import de.garsarix.camperdvr.web.MediaLibrary;

import java.util.Locale;

import org.json.JSONObject;

/** Native storage and maintenance screen. */
public class NativeStorageActivity extends Activity {
    /**
     * media and idx are created in onCreate; status, freeBar and details are created by build and
     * only written from show or the refresh error path on the UI thread.
     */
    private MediaLibrary media; private TextView status; private TextView details; private ProgressBar freeBar; private RecordingIndex idx;
    @Override public void onCreate(Bundle s){
        super.onCreate(s); Theme.sync(this);
        idx = new RecordingIndex(this);
        // build must run before refresh, because the refresh callbacks write into status, details
        // and freeBar.
        media=new MediaLibrary(this, DvrServiceConnector.get(this)); build(); refresh(); }
    /**
     * Zero width with weight 1 makes every button in the row share the horizontal space equally,
     * each with a 4 dp margin.
     */
    private LinearLayout.LayoutParams cell(){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); int m=Theme.dp(this,4); p.setMargins(m,m,m,m); return p; }
    private LinearLayout.LayoutParams stack(int top){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.topMargin=Theme.dp(this,top); return p; }
    private void build(){ Cockpit.Frame f=Cockpit.scaffold(this,4, i->nav(i)); f.topbar.addView(Cockpit.crumbTitle(this,"System","Speicher & Wartung"));
        LinearLayout p=new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL); int d=Theme.dp(this,22); p.setPadding(d,d,d,d);
        LinearLayout c=Cockpit.card(this); status=Cockpit.text(this,"Lade…",18,Theme.TEXT,Typeface.BOLD); c.addView(status);
        // A maximum of 1000 gives the bar per-mille resolution; show scales the used share into
        // 0..1000.
        freeBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); freeBar.setMax(1000); c.addView(freeBar,stack(8));
        details=Cockpit.text(this,"",15,Theme.MUTED,Typeface.NORMAL); c.addView(details,stack(8)); p.addView(c);
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); Button refresh=Cockpit.ghost(this,"Aktualisieren"), clearCache=Cockpit.ghost(this,"Playback-Cache"), clearThumb=Cockpit.ghost(this,"Thumbnails neu"), cleanup=Cockpit.ghost(this,"Clips bereinigen");
        // Only the OK path clears the cache; the toast shows the count returned by
        // clearPlaybackCache before the storage figures are reloaded.
        refresh.setOnClickListener(v->refresh()); clearCache.setOnClickListener(v->confirm("Wiedergabe-Cache leeren? Originalaufnahmen bleiben erhalten.",()->{ toast(media.clearPlaybackCache()+" Cache-Dateien gelöscht"); refresh(); }));
        clearThumb.setOnClickListener(v->confirm("Thumbnail-Cache leeren? Vorschaubilder werden später neu erstellt.",()->{ toast(media.clearThumbs()+" Vorschaudateien gelöscht"); refresh(); }));
        // The limit is 512 × 1024 × 1024 = 536870912 bytes. If cleanupEventClips throws, only a
        // failure toast appears and no refresh runs; otherwise the toast shows the "deleted"
        // field, which is 0 if it is missing.
        cleanup.setOnClickListener(v->confirm("Ungeschützte Eventclips auf maximal 512 MB bereinigen? Geschützte Ereignisse bleiben erhalten.",()->{ try{ JSONObject r=media.cleanupEventClips(512L*1024L*1024L); toast(r.optInt("deleted")+" Dateien gelöscht"); refresh(); }catch(Exception e){ toast("Bereinigung fehlgeschlagen"); } }));
        for(Button b:new Button[]{refresh,clearCache,clearThumb,cleanup}) row.addView(b,cell()); p.addView(row,stack(12));
        LinearLayout safety=Cockpit.card(this); safety.addView(Cockpit.text(this,"Schutzregeln: temp_main_*.ts, aktive Dateien, geschützte Aufnahmen und geschützte Eventclips werden nicht gelöscht.",15,Theme.AMBER,Typeface.NORMAL)); p.addView(safety,stack(12));
        ScrollView sv=new ScrollView(this); sv.addView(p); f.content.addView(sv); setContentView(f.root); }
    /**
     * Tab indexes map to screens; index 4 is this screen, so it returns without starting anything,
     * and any index above 4 opens settings.
     */
    private void nav(int i){ Intent n; if(i==0)n=new Intent(this,LiveActivity.class); else if(i==1)n=new Intent(this,NativeMediaActivity.class); else if(i==2){n=new Intent(this,NativeMediaActivity.class); n.putExtra("tab","events");} else if(i==3)n=new Intent(this,NativeDetectionActivity.class); else if(i==4)return; else n=new Intent(this,NativeSettingsActivity.class); startActivity(n); }
    /**
     * Divides by 1024 three times and uses the German locale, so 1610612736 bytes becomes "1,5 GB"
     * with a comma decimal.
     */
    private String size(long b){ return String.format(Locale.GERMANY,"%.1f GB",b/1024d/1024d/1024d); }
    /**
     * Each call starts its own thread, because idx.scan and storageJson touch the file system.
     * Results and errors are both handed back with runOnUiThread, and any exception text replaces
     * the details field.
     */
    private void refresh(){ new Thread(()->{ try{ idx.scan(); JSONObject s=media.storageJson(idx); runOnUiThread(()->show(s)); }catch(Exception e){ runOnUiThread(()->details.setText(e.toString())); } },"native-storage-refresh").start(); }
    /**
     * used is the sum of six categories, and missing keys count as 0. total is at least 1, so an
     * empty result does not divide by zero. Example: 3 GB free and 1 GB used gives 1 × 1000 / 4 =
     * 250 on the bar.
     */
    private void show(JSONObject s){ long free=s.optLong("freeBytes"), used=s.optLong("manufacturerBytes")+s.optLong("ownMp4Bytes")+s.optLong("snapshotBytes")+s.optLong("eventClipBytes")+s.optLong("playbackCacheBytes")+s.optLong("thumbnailCacheBytes"), total=Math.max(1,free+used); freeBar.setProgress((int)Math.max(0,Math.min(1000,used*1000/total))); status.setText("Belegt "+size(used)+" · Frei "+size(free)); details.setText("Hersteller/DVR: "+size(s.optLong("manufacturerBytes"))+"\nEigene MP4: "+size(s.optLong("ownMp4Bytes"))+"\nSnapshots: "+size(s.optLong("snapshotBytes"))+"\nEventclips: "+size(s.optLong("eventClipBytes"))+"\nPlayback-Cache: "+size(s.optLong("playbackCacheBytes"))+"\nThumbnail-Cache: "+size(s.optLong("thumbnailCacheBytes"))+"\nFrei: "+size(free)); }
    /**
     * r runs only when OK is pressed; "Abbrechen" just dismisses the dialog.
     */
    private void confirm(String m,Runnable r){ new AlertDialog.Builder(this).setTitle("Bestätigen").setMessage(m).setPositiveButton("OK",(d,w)->r.run()).setNegativeButton("Abbrechen",null).show(); }
    private void toast(String s){ Toast.makeText(this,s,Toast.LENGTH_SHORT).show(); }
}
