/*
 * Native settings screen that builds its whole layout once in onCreate and writes each change
 * straight to SharedPreferences. Theme, web-server autostart and continuous recording are stored
 * in the native_settings file, and the camera-bridge flag in a separate cam_bridge file. The
 * recording and camera-bridge switches also start or stop their services at once. The password
 * button passes the new value to the running web server, or to Auth when peek() returns null.
 * Picking a theme recreates the activity so the screen is rebuilt from the stored choice.
 */
package de.garsarix.camperdvr;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import de.garsarix.camperdvr.bridge.CamBridgeService;
import de.garsarix.camperdvr.ui.Cockpit;
import de.garsarix.camperdvr.ui.Theme;
import de.garsarix.camperdvr.web.Auth;
import de.garsarix.camperdvr.web.SimpleWebServer;

/** Native Bedienoberfläche: Systemeinstellungen. */
public class NativeSettingsActivity extends Activity {
    /**
     * PREF and AUTO_WEB are public, so other code can read the same file and key.
     */
    public static final String PREF="native_settings", AUTO_WEB="auto_web_on_open"; private SharedPreferences prefs;
    /**
     * prefs must be opened before the cards below read their stored values.
     */
    @Override public void onCreate(Bundle b){ super.onCreate(b); Theme.sync(this); prefs=getSharedPreferences(PREF,MODE_PRIVATE); Cockpit.Frame f=Cockpit.scaffold(this,-1,i->nav(i)); f.topbar.addView(Cockpit.crumbTitle(this,"System","Setup"));
        // Views stack top to bottom in root, and stack() supplies each view's top margin.
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); int p=Theme.dp(this,22); root.setPadding(p,p,p,p); root.addView(Cockpit.text(this,"Diese App ersetzt die Bedienoberfläche im Alltag, ohne OEM-DVR/AVM-Dateien oder Kalibrierung zu verändern.",15,Theme.MUTED,Typeface.NORMAL));
        // Stored theme keys are dark, light and auto, with dark as the default. The current key
        // gets a primary button and the others get ghost buttons. A tap saves the key and
        // recreate() runs onCreate again, so the highlight follows the new value. An unknown
        // stored value highlights no button.
        LinearLayout theme=Cockpit.card(this); theme.addView(Cockpit.text(this,"Darstellung",18,Theme.TEXT,Typeface.BOLD)); theme.addView(Cockpit.text(this,"Hell · Dunkel · Automatik (nach Fahrzeuglicht)",15,Theme.MUTED,Typeface.NORMAL),stack(4)); LinearLayout trow=new LinearLayout(this); trow.setOrientation(LinearLayout.HORIZONTAL); String[] tk={"dark","light","auto"}; String[] tl={"Dunkel","Hell","Automatik"}; String cur=prefs.getString("theme","dark"); for(int i=0;i<3;i++){final String key=tk[i]; Button bt = key.equals(cur)? Cockpit.primary(this,tl[i]) : Cockpit.ghost(this,tl[i]); bt.setOnClickListener(v->{prefs.edit().putString("theme",key).apply(); recreate();}); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); if(i>0) lp.leftMargin=Theme.dp(this,8); trow.addView(bt,lp);} theme.addView(trow,stack(12)); root.addView(theme,stack(16));
        // Defaults to on when nothing is stored. This switch only writes AUTO_WEB and does not
        // start or stop the server itself.
        LinearLayout web=Cockpit.card(this); web.addView(Cockpit.text(this,"Webserver",18,Theme.TEXT,Typeface.BOLD)); web.addView(Cockpit.text(this,"Das Cockpit-WebUI ist auf Port 18443 erreichbar, sobald der Server läuft.",15,Theme.MUTED,Typeface.NORMAL),stack(4)); Switch auto=new Switch(this); auto.setText("Automatisch starten, wenn Camper DVR geöffnet wird"); auto.setTextColor(Theme.TEXT); auto.setTextSize(TypedValue.COMPLEX_UNIT_PX,15f); auto.setChecked(prefs.getBoolean(AUTO_WEB,true)); auto.setOnCheckedChangeListener((v,c)->prefs.edit().putBoolean(AUTO_WEB,c).apply()); web.addView(auto,stack(12));
        // Input is trimmed, so an entry of only spaces just shows a toast and stores nothing. If
        // SimpleWebServer.peek() returns an instance, the password goes through it; otherwise a
        // new Auth stores it. The field is cleared afterwards.
        web.addView(Cockpit.text(this,"Web-UI-Passwort (Login-Token) – zum Anmelden am WebUI. Leer lassen ändert nichts.",15,Theme.MUTED,Typeface.NORMAL),stack(12)); EditText pw=new EditText(this); pw.setHint("Neues Passwort"); pw.setTextColor(Theme.TEXT); pw.setHintTextColor(Theme.MUTED); pw.setTextSize(TypedValue.COMPLEX_UNIT_PX,15f); pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); web.addView(pw,stack(4)); Button setPw=Cockpit.ghost(this,"Passwort setzen"); setPw.setOnClickListener(v->{ String np=pw.getText().toString().trim(); if(np.isEmpty()){ Toast.makeText(this,"Bitte ein Passwort eingeben",Toast.LENGTH_SHORT).show(); return; } SimpleWebServer srv=SimpleWebServer.peek(); if(srv!=null) srv.setAdminPassword(np); else new Auth(this).setAdminToken(np); pw.setText(""); Toast.makeText(this,"Web-UI-Passwort gesetzt – damit am WebUI anmelden",Toast.LENGTH_LONG).show(); }); web.addView(setPw,stack(8)); root.addView(web,stack(16));
        // Durchgehende Aufzeichnung (24/7)
        LinearLayout rec=Cockpit.card(this); rec.addView(Cockpit.text(this,"Daueraufnahme (24/7)",18,Theme.TEXT,Typeface.BOLD)); rec.addView(Cockpit.text(this,"Zeichnet die Rundumsicht durchgehend auf – auch wenn App/WebUI geschlossen sind, und automatisch nach dem Booten.",15,Theme.MUTED,Typeface.NORMAL),stack(4)); Switch rs=new Switch(this); rs.setText("Durchgehend aufzeichnen"); rs.setTextColor(Theme.TEXT); rs.setTextSize(TypedValue.COMPLEX_UNIT_PX,15f); rs.setChecked(prefs.getBoolean("continuous_recording",true)); rs.setOnCheckedChangeListener((v,c)->{prefs.edit().putBoolean("continuous_recording",c).apply(); if(c) RecordingService.start(this); else RecordingService.stop(this);}); rec.addView(rs,stack(12)); root.addView(rec,stack(16));
        // Unlike recording, this defaults to off and uses its own preference file. Toggling saves
        // the flag first, then starts or stops CamBridgeService.
        LinearLayout cam=Cockpit.card(this); cam.addView(Cockpit.text(this,"Kamera-Bridge (TV)",18,Theme.TEXT,Typeface.BOLD)); cam.addView(Cockpit.text(this,"Streamt die vier Kameras per WebRTC ins LAN (Port 8555) fuer den webOS-Fernseher. Nur bei Bedarf einschalten – startet sonst nicht.",15,Theme.MUTED,Typeface.NORMAL),stack(4)); SharedPreferences cp=getSharedPreferences("cam_bridge",MODE_PRIVATE); Switch ca=new Switch(this); ca.setText("Kamera-Bridge aktiv"); ca.setTextColor(Theme.TEXT); ca.setTextSize(TypedValue.COMPLEX_UNIT_PX,15f); ca.setChecked(cp.getBoolean("autostart",false)); ca.setOnCheckedChangeListener((v,c)->{cp.edit().putBoolean("autostart",c).apply(); if(c) CamBridgeService.start(this); else CamBridgeService.stop(this);}); cam.addView(ca,stack(12)); root.addView(cam,stack(16));
        // Text-only warning card with no controls.
        LinearLayout protect=Cockpit.card(this); protect.addView(Cockpit.text(this,"OEM-Schutz",18,Theme.TEXT,Typeface.BOLD)); protect.addView(Cockpit.text(this,"Hersteller-DVR/AVM bleiben installiert und unverändert. Deaktivieren nur bewusst und reversibel per ADB, nachdem Live/REC/Rückfahr-/360° vollständig geprüft sind.",15,Theme.AMBER,Typeface.NORMAL),stack(4)); root.addView(protect,stack(16));
        // Each button keeps 8 dp on its inner side, giving a 16 dp gap between two equal-width
        // halves.
        LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); Button zentrale=Cockpit.primary(this,"Zur Zentrale"); zentrale.setOnClickListener(v->startActivity(new Intent(this,CamperDvrActivity.class))); Button speicher=Cockpit.ghost(this,"Speicher & Wartung"); speicher.setOnClickListener(v->startActivity(new Intent(this,NativeStorageActivity.class))); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); lp.rightMargin=Theme.dp(this,8); row.addView(zentrale,lp); LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); lp2.leftMargin=Theme.dp(this,8); row.addView(speicher,lp2); root.addView(row,stack(22));
        // root scrolls as one block inside the scaffold's content area, and the scaffold root
        // becomes the window content.
        ScrollView sv=new ScrollView(this); sv.addView(root); f.content.addView(sv); setContentView(f.root); }
    /**
     * Index 2 opens the media screen with tab=events, which that screen maps to its events tab.
     * Any index outside 0 to 4 starts nothing, so the user stays here.
     */
    private void nav(int i){ Intent n=null; if(i==0)n=new Intent(this,LiveActivity.class); else if(i==1)n=new Intent(this,NativeMediaActivity.class); else if(i==2){n=new Intent(this,NativeMediaActivity.class); n.putExtra("tab","events");} else if(i==3)n=new Intent(this,NativeDetectionActivity.class); else if(i==4)n=new Intent(this,NativeStorageActivity.class); if(n!=null) startActivity(n); }
    /**
     * Full-width, wrap-height params with a top margin converted from dp; for example, stack(16)
     * spaces cards 16 dp apart.
     */
    private LinearLayout.LayoutParams stack(int top){ LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.topMargin=Theme.dp(this,top); return p; }
}
