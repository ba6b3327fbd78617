/*
 * Main dashboard screen: it connects to the DVR service, can start the web server and recording,
 * and shows status chips and tiles that a handler refreshes every three seconds. onCreate builds
 * the views first, then registers as the DVR listener and connects. From then on, new-file and
 * state callbacks update the recording index and refresh the screen at once. Buttons and the
 * topbar menu open the live, media, detection, zones, storage and settings screens, and a dialog
 * shows a combined diagnostics text.
 */
package de.garsarix.camperdvr;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.garsarix.camperdvr.detection.DetectionEngine;
import de.garsarix.camperdvr.dvr.DvrConnectionState;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.recording.RecordingIndex;
import de.garsarix.camperdvr.stream.CamperDvrEngine;
import de.garsarix.camperdvr.ui.Cockpit;
import de.garsarix.camperdvr.ui.Draw;
import de.garsarix.camperdvr.ui.Theme;
import de.garsarix.camperdvr.web.NetInfo;
import de.garsarix.camperdvr.web.SimpleWebServer;

import java.util.Locale;

public class CamperDvrActivity extends Activity implements DvrServiceConnector.Listener {
  private DvrServiceConnector dvr;
  private RecordingIndex idx;
  private SimpleWebServer web;
  private TextView status;
  private TextView webChip;
  private TextView kiChip;
  private TextView wlanChip;
  private TextView recTile;
  private TextView freeTile;
  private TextView kiTile;
  private TextView lastTile;
  /**
   * The no-argument Handler binds to the thread that builds the activity, so tick runs on that
   * thread and may update the views.
   */
  private Handler h = new Handler();
  /**
   * One shared Runnable instance, so removeCallbacks(tick) in refresh and onDestroy can find and
   * cancel the pending run.
   */
  private Runnable tick = this::refresh;

  /**
   * Only cmd=web has an effect; a missing or other extra does nothing. onNewIntent uses this too,
   * so a web request sent to a running instance also starts the server.
   */
  private void handleIntent(Intent it) {
    if (it == null) return;
    String cmd = it.getStringExtra("cmd");
    if ("web".equals(cmd)) {
      startWeb();
    }
  }

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);
    Theme.sync(this);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    dvr = DvrServiceConnector.get(this);
    idx = new RecordingIndex(this);
    web = SimpleWebServer.get(this);
    build();
    // The listener is set only after build(), and refresh checks every view for null anyway, so an
    // early callback cannot touch a missing view.
    dvr.setListener(this);
    dvr.connect();
    // Uses the same preference and default (on) as the boot receiver, so the server starts unless
    // the setting was switched off.
    if (getSharedPreferences("native_settings", Context.MODE_PRIVATE).getBoolean("auto_web_on_open", true)) startWeb();
    if (RecordingService.enabled(this)) RecordingService.start(this);
    // cmd=web im Intent startet den Webserver
    handleIntent(getIntent());
    // Echter Launcher-Start (kein Restore): direkt in die Live-Ansicht.
    if (b == null && getIntent() != null && Intent.ACTION_MAIN.equals(getIntent().getAction()) && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) startActivity(new Intent(this, LiveActivity.class));
    // Starts the refresh loop; each refresh posts itself again 3 s later.
    h.post(tick);
  }

  @Override
  public void onNewIntent(Intent it) {
    super.onNewIntent(it);
    handleIntent(it);
  }

  /**
   * Only the top margin is set.
   */
  private LinearLayout.LayoutParams stack(int marginDp) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    lp.topMargin = Theme.dp(this, marginDp);
    return lp;
  }

  /**
   * Width 0 with weight 1 gives each button an equal share of the row; for example, six buttons
   * each get one sixth of the space left after their 8 dp margins.
   */
  private LinearLayout.LayoutParams weight() {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
    int p = Theme.dp(this, 8f);
    lp.setMargins(p, p, p, p);
    return lp;
  }

  private void build() {
    // Gemeinsamer Cockpit-Rahmen (Topbar + Inhalt).
    final Cockpit.Frame fr = Cockpit.scaffold(this, 0, item -> {
      Intent it;
      if (item == 0) it = new Intent(this, LiveActivity.class);
      else if (item == 1) it = new Intent(this, NativeMediaActivity.class);
      else if (item == 2) { it = new Intent(this, NativeMediaActivity.class); it.putExtra("tab", "events"); }
      else if (item == 3) it = new Intent(this, NativeDetectionActivity.class);
      else if (item == 4) it = new Intent(this, NativeStorageActivity.class);
      else it = new Intent(this, NativeSettingsActivity.class);
      startActivity(it);
    });
    // Der Hausknopf f\u00fchrt zum Cockpit.
    TextView mode = Cockpit.text(this, "\u2302", 18, Theme.TEXT, Typeface.BOLD);
    mode.setPadding(Theme.dp(this, 14f), Theme.dp(this, 6f), Theme.dp(this, 14f), Theme.dp(this, 6f));
    mode.setBackground(Draw.ripple(this, Draw.glass(this, 999)));
    mode.setClickable(true);
    mode.setContentDescription("Cockpit");
    mode.setOnClickListener(v -> openCockpit());
    fr.topbar.addView(mode);
    // A fixed 14 dp gap after the home button.
    View gap = new View(this); fr.topbar.addView(gap, new LinearLayout.LayoutParams(Theme.dp(this, 14f), 1));
    fr.topbar.addView(Cockpit.crumbTitle(this, "\u00dcbersicht", "Zentrale"));
    // Weight 1 with zero width takes up all the spare room, which pushes the chips to the right
    // end of the topbar.
    View s = new View(this); fr.topbar.addView(s, new LinearLayout.LayoutParams(0, 1, 1f));
    webChip = Cockpit.chip(this, "Web aus", Theme.AMBER);
    kiChip = Cockpit.chip(this, "KI aus", Theme.DIM);
    wlanChip = Cockpit.chip(this, "WLAN \u2014", Theme.MUTED);
    fr.topbar.addView(webChip); fr.topbar.addView(kiChip); fr.topbar.addView(wlanChip);
    LinearLayout c = new LinearLayout(this);
    c.setOrientation(LinearLayout.VERTICAL);
    int p = Theme.dp(this, 22f);
    c.setPadding(p, p, p, p);
    LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL);
    recTile = Cockpit.text(this, "\u2014", 30, Theme.TEXT, Typeface.BOLD); freeTile = Cockpit.text(this, "\u2014", 30, Theme.TEXT, Typeface.BOLD);
    kiTile = Cockpit.text(this, "\u2014", 30, Theme.LIME, Typeface.BOLD); lastTile = Cockpit.text(this, "\u2014", 30, Theme.ACCENT, Typeface.BOLD);
    row.addView(tile("Aufnahmen", recTile), Cockpit.rowCell(this));
    row.addView(tile("Frei", freeTile), Cockpit.rowCell(this));
    row.addView(tile("Lokale KI", kiTile), Cockpit.rowCell(this));
    row.addView(tile("Letzte Erkennung", lastTile), Cockpit.rowCell(this));
    c.addView(row);
    LinearLayout liveCard = Cockpit.card(this);
    liveCard.addView(Cockpit.text(this, "Live & Kameras", 18, Theme.TEXT, Typeface.BOLD));
    liveCard.addView(Cockpit.text(this, "Schneller OEM-schonender Zugriff auf die sicheren DVRService-Preview-Kan\u00e4le.", 15, Theme.MUTED, Typeface.NORMAL), stack(4));
    LinearLayout live = new LinearLayout(this); live.setOrientation(LinearLayout.HORIZONTAL);
    Button all = Cockpit.primary(this, "Live \u00f6ffnen");
    Button front = Cockpit.ghost(this, "Front");
    Button left = Cockpit.ghost(this, "Links");
    Button right = Cockpit.ghost(this, "Rechts");
    Button rear = Cockpit.ghost(this, "Heck");
    Button webStart = Cockpit.ghost(this, "Web starten");
    all.setOnClickListener(v -> startActivity(new Intent(this, LiveActivity.class)));
    // Channel numbers do not follow the button order: front is 0, rear 1, left 2 and right 3.
    front.setOnClickListener(v -> openLive(0));
    left.setOnClickListener(v -> openLive(2));
    right.setOnClickListener(v -> openLive(3));
    rear.setOnClickListener(v -> openLive(1));
    webStart.setOnClickListener(v -> startWeb());
    for (Button b : new Button[] {all, front, left, right, rear, webStart}) live.addView(b, weight());
    liveCard.addView(live, stack(12)); c.addView(liveCard, stack(16));
    LinearLayout ops = new LinearLayout(this); ops.setOrientation(LinearLayout.HORIZONTAL);
    Button media = Cockpit.ghost(this, "Medien");
    Button ai = Cockpit.ghost(this, "KI");
    Button zones = Cockpit.ghost(this, "Zonen");
    Button storage = Cockpit.ghost(this, "Speicher");
    Button diag = Cockpit.ghost(this, "Diagnose");
    Button settings = Cockpit.ghost(this, "Setup");
    media.setOnClickListener(v -> startActivity(new Intent(this, NativeMediaActivity.class)));
    ai.setOnClickListener(v -> startActivity(new Intent(this, NativeDetectionActivity.class)));
    zones.setOnClickListener(v -> startActivity(new Intent(this, NativeZonesActivity.class)));
    storage.setOnClickListener(v -> startActivity(new Intent(this, NativeStorageActivity.class)));
    // The text is built at click time, so it shows the current state.
    diag.setOnClickListener(v -> show("Diagnose", diagnostics()));
    settings.setOnClickListener(v -> startActivity(new Intent(this, NativeSettingsActivity.class)));
    for (Button b : new Button[] {media, ai, zones, storage, diag, settings}) ops.addView(b, weight());
    c.addView(ops, stack(12));
    status = Cockpit.text(this, "Lade\u2026", 15, Theme.MUTED, Typeface.NORMAL);
    c.addView(status, stack(12));
    ScrollView sc = new ScrollView(this);
    sc.addView(c);
    fr.content.addView(sc);
    setContentView(fr.root);
  }

  /** Zur CamperDashboard-Zentrale springen: \u00fcber das installierte Dashboard, sonst System-Home-Launcher. */
  private void openCockpit() {
    try {
      // Looks up another installed app by package name; a null result or any exception falls
      // through to the system home screen.
      Intent i = getPackageManager().getLaunchIntentForPackage("de.garsarix.camperdashboard");
      if (i != null) { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); return; }
    } catch (Exception ignored) {}
    try {
      // NEW_TASK is set on both intents so they open outside this task; if this start also fails,
      // the click silently does nothing.
      Intent home = new Intent(Intent.ACTION_MAIN); home.addCategory(Intent.CATEGORY_HOME); home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(home);
    } catch (Exception ignored) {}
  }

  private void openLive(int channel) {
    Intent it = new Intent(this, LiveActivity.class);
    it.putExtra("cameraIndex", channel);
    startActivity(it);
  }

  private void startWeb() {
    // Rescans the recording index before the server starts.
    idx.scan();
    // Binds through NetInfo.chooseBind with the "all" option on the fixed port 18443; the toast
    // then reads back the address and port the server reports.
    web.start(NetInfo.chooseBind("all", null), 18443);
    // Also starts the foreground streaming service, just as the boot receiver does.
    StreamForegroundService.start(this);
    toast("Webserver gestartet: " + NetInfo.displayUrl(web.bindIp, web.port));
    refresh();
  }

  private LinearLayout tile(String label, TextView value) {
    LinearLayout t = Cockpit.card(this);
    t.addView(Cockpit.text(this, label, 13, Theme.MUTED, Typeface.NORMAL));
    t.addView(value);
    return t;
  }

  private String diagnostics() {
    return "DVR=" + dvr.state() + "\nWeb=" + web.running() + " " + NetInfo.displayUrl(web.bindIp, web.port) + "\nKI=" + DetectionEngine.get(this).statusJson() + "\nEngine=" + CamperDvrEngine.get(this, dvr).statusJson();
  }

  private void show(String t, String m) { new AlertDialog.Builder(this).setTitle(t).setMessage(m).setPositiveButton("OK", null).show(); }

  private void toast(String t) { Toast.makeText(this, t, Toast.LENGTH_SHORT).show(); }

  /**
   * Polls the web server, the detection engine, the DVR state and the recording index, and writes
   * the results to the status line, chips and tiles.
   */
  private void refresh() {
    try {
      DetectionEngine de = DetectionEngine.get(this);
      boolean web = this.web.running(), ki = de.running();
      if (status != null) status.setText("DVR " + dvr.state() + " \u00b7 Web " + (web ? NetInfo.displayUrl(this.web.bindIp, this.web.port) : "aus") + " \u00b7 KI " + (ki ? "aktiv" : "aus") + " \u00b7 Profil " + de.config().profile + " \u00b7 WLAN " + NetInfo.wlanIp());
      if (webChip != null) webChip.setText(web ? "Web aktiv" : "Web aus");
      if (kiChip != null) { kiChip.setText(ki ? "\u25cf KI aktiv" : "KI aus"); kiChip.setTextColor(ki ? Theme.LIME : Theme.DIM); }
      if (wlanChip != null) wlanChip.setText("WLAN " + NetInfo.wlanIp());
      if (recTile != null) recTile.setText(String.valueOf(idx.all().size()));
      // Treats free() as bytes and divides by 2^30; for example, 64424509440 bytes gives 60.0,
      // printed with no decimals as "60 GB".
      if (freeTile != null) freeTile.setText(String.format(Locale.GERMANY, "%.0f GB", idx.free() / 1073741824.0));
      if (kiTile != null) kiTile.setText(ki ? "Aktiv" : "Aus");
      // A lastDetectionAt of 0 or less means nothing has been detected yet and shows a dash;
      // otherwise the tile shows the camera name from the stats.
      if (lastTile != null) { long lastAt = de.stats().lastDetectionAt; lastTile.setText(lastAt > 0 ? de.stats().activeCamera : "\u2014"); }
    } catch (Exception e) { if (status != null) status.setText(e.toString()); }
    // Removing first keeps exactly one tick pending. refresh is also called directly from
    // startWeb, onFile and onState, and each such call would otherwise start one more 3 s loop.
    h.removeCallbacks(tick);
    h.postDelayed(tick, 3000);
  }

  @Override
  protected void onDestroy() { h.removeCallbacks(tick); dvr.setListener(null); super.onDestroy(); }

  @Override
  public void onCallback(String d) {}

  @Override
  public void onFile(String p) { idx.onFile(p); refresh(); }

  @Override
  public void onState(DvrConnectionState s) { refresh(); }
}
