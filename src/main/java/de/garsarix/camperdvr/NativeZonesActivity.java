/*
 * Lists and edits detection zones kept in the DetectionZoneStore of the DetectionEngine. load
 * rebuilds the list as one card per zone JSON object. Tapping a card opens a dialog that can
 * toggle the enabled flag or delete the zone. Two buttons insert preset zones as JSON bodies
 * through store.upsert with a null id. Every change is followed by load, so the list always
 * reflects the store.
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
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.garsarix.camperdvr.detection.DetectionEngine;
import de.garsarix.camperdvr.detection.DetectionZoneStore;
import de.garsarix.camperdvr.ui.Cockpit;
import de.garsarix.camperdvr.ui.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native screen for managing detection zones. */
public class NativeZonesActivity extends Activity {
    /**
     * list holds the zone cards and head shows the zone count; both are created in build before
     * load first fills them.
     */
    private DetectionZoneStore store; private LinearLayout list; private TextView head;
    @Override public void onCreate(Bundle s){ super.onCreate(s); Theme.sync(this); store=DetectionEngine.get(this).zones(); build(); load(); }
    private LinearLayout.LayoutParams cell(){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); int m=Theme.dp(this,4); p.setMargins(m,m,m,m); return p; }
    private LinearLayout.LayoutParams stack(int top){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.topMargin=Theme.dp(this,top); return p; }
    private void build(){ Cockpit.Frame f=Cockpit.scaffold(this,3, i->nav(i)); f.topbar.addView(Cockpit.crumbTitle(this,"Lokale KI","Erkennungszonen"));
        LinearLayout p=new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL); int d=Theme.dp(this,22); p.setPadding(d,d,d,d);
        p.addView(Cockpit.text(this,"Include-/Exclude-Zonen. Ohne Zonen gilt das gesamte Bild. Feine Polygonbearbeitung folgt.",15,Theme.MUTED,Typeface.NORMAL));
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); Button full=Cockpit.primary(this,"Gesamtzone"), excl=Cockpit.ghost(this,"Unterkante ausschließen"), refresh=Cockpit.ghost(this,"Aktualisieren");
        full.setOnClickListener(v->addFull()); excl.setOnClickListener(v->addLowerExclude()); refresh.setOnClickListener(v->load());
        for(Button b:new Button[]{full,excl,refresh}) row.addView(b,cell()); p.addView(row,stack(12)); head=Cockpit.text(this,"",13,Theme.DIM,Typeface.NORMAL); p.addView(head,stack(8));
        list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); p.addView(list); ScrollView sv=new ScrollView(this); sv.addView(p); f.content.addView(sv); setContentView(f.root); }
    /**
     * Unlike the storage screen, index 3 reopens the detection screen and index 4 opens storage;
     * any index above 4 opens settings.
     */
    private void nav(int i){ Intent n; if(i==0)n=new Intent(this,LiveActivity.class); else if(i==1)n=new Intent(this,NativeMediaActivity.class); else if(i==2){n=new Intent(this,NativeMediaActivity.class); n.putExtra("tab","events");} else if(i==3)n=new Intent(this,NativeDetectionActivity.class); else if(i==4)n=new Intent(this,NativeStorageActivity.class); else n=new Intent(this,NativeSettingsActivity.class); startActivity(n); }
    /**
     * The list is cleared first, so repeated loads do not duplicate cards. An empty array shows a
     * placeholder, and any exception is shown in the list while head keeps its previous text.
     */
    private void load(){ list.removeAllViews(); try{ JSONArray a=store.list(); head.setText("Zonen · "+a.length()); for(int i=0;i<a.length();i++) row(a.getJSONObject(i)); if(a.length()==0) list.addView(Cockpit.text(this,"Keine Zonen angelegt.",15,Theme.MUTED,Typeface.NORMAL)); }catch(Exception e){ list.addView(Cockpit.text(this,e.toString(),15,Theme.WARM,Typeface.NORMAL)); } }
    /**
     * The name falls back to the id. Missing type, camera and classes show as "include", "alle"
     * and "alle Klassen", confidence defaults to 0.55, and enabled defaults to true (a filled
     * dot). A present but empty camera, as the presets write, shows as an empty string.
     */
    private void row(JSONObject z){ String n=z.optString("name",z.optString("id")), type=z.optString("type","include"), cam=z.optString("camera","alle"), classes=z.optJSONArray("classes")==null?"alle Klassen":z.optJSONArray("classes").toString(); LinearLayout c=Cockpit.card(this); boolean en=z.optBoolean("enabled",true); c.addView(Cockpit.text(this,(en?"● ":"○ ")+n,15,en?Theme.ACCENT:Theme.MUTED,Typeface.BOLD)); c.addView(Cockpit.text(this,type+" · "+cam+" · "+classes+" · min "+z.optDouble("minimumConfidence",.55),13,Theme.MUTED,Typeface.NORMAL)); c.setOnClickListener(v->dialog(z)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.topMargin=Theme.dp(this,8); list.addView(c,p); }
    /**
     * The toggle sends a one-field JSON body with the inverted enabled flag to upsert under the
     * zone's id. Delete removes the zone by id straight away; both paths reload the list.
     */
    private void dialog(JSONObject z){ String id=z.optString("id"); new AlertDialog.Builder(this).setTitle(z.optString("name",id)).setMessage(z.toString()).setPositiveButton(z.optBoolean("enabled",true)?"Deaktivieren":"Aktivieren",(d,w)->{ try{ store.upsert(id,"{\"enabled\":"+(!z.optBoolean("enabled",true))+"}"); load(); }catch(Exception e){toast("Fehler");} }).setNegativeButton("Löschen",(d,w)->{store.delete(id);load();}).setNeutralButton("OK",null).show(); }
    /**
     * The polygon is the corners of the unit square, so it covers the whole frame, limited to
     * three classes at confidence 0.45. Each press adds another zone with the same name.
     */
    private void addFull(){ try{ String body="{\"name\":\"Gesamtes Bild\",\"type\":\"include\",\"camera\":\"\",\"classes\":[\"Person\",\"Fahrzeug\",\"Tier\"],\"polygon\":[[0,0],[1,0],[1,1],[0,1]],\"minimumConfidence\":0.45}"; store.upsert(null,body); toast("Zone erstellt"); load(); }catch(Exception e){toast("Fehler");} }
    /**
     * The polygon is the strip from y 0.82 to 1, which is 18% of the unit height across the full
     * width.
     */
    private void addLowerExclude(){ try{ String body="{\"name\":\"Unterkante ignorieren\",\"type\":\"exclude\",\"camera\":\"\",\"polygon\":[[0,0.82],[1,0.82],[1,1],[0,1]],\"minimumObjectOverlap\":0.1}"; store.upsert(null,body); toast("Exclude-Zone erstellt"); load(); }catch(Exception e){toast("Fehler");} }
    private void toast(String s){ Toast.makeText(this,s,Toast.LENGTH_SHORT).show(); }
}
