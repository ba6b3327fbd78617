/*
 * Builds the detection settings screen inside the shared cockpit scaffold and ties each control to
 * the DetectionEngine singleton and its config object. Switches and buttons change config fields
 * in place and then call save(), which persists through the engine and redraws the status line.
 * The Guard switch arms or disarms away mode and then fetches the config again, so later edits go
 * to the engine's current object. Profiles come from DetectionProfiles as JSON and are applied to
 * the same config before the engine is restarted.
 */
package de.garsarix.camperdvr;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.garsarix.camperdvr.detection.DetectionConfig;
import de.garsarix.camperdvr.detection.DetectionEngine;
import de.garsarix.camperdvr.detection.DetectionProfiles;
import de.garsarix.camperdvr.ui.Cockpit;
import de.garsarix.camperdvr.ui.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nativer Erkennungs-Screen: lokale Objekterkennung (kein Cloud, keine Gesichts-/
 * Kennzeichenerkennung), Profile, Klassen, Benachrichtigungen und der Away-Modus
 * (Wächter). Kommuniziert direkt mit {@link DetectionEngine}.
 */
public class NativeDetectionActivity extends Activity {
    /**
     * One engine instance is shared, so starting or stopping it here affects detection for the
     * whole app.
     */
    private DetectionEngine engine;
    /**
     * Holds the engine's config object; every listener reads this field when it fires, so after
     * the Guard switch reassigns it, all later edits reach the new object.
     */
    private DetectionConfig config;
    private TextView status;

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        // Theme.sync runs before build so the colours and sizes read from Theme while building
        // match the current theme.
        Theme.sync(this);
        engine = DetectionEngine.get(this);
        config = engine.config();
        build();
        refresh();
    }

    /**
     * Equal-weight cell with a 4 dp margin on every side, used for buttons sharing one row.
     */
    private LinearLayout.LayoutParams cell() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f); int m = Theme.dp(this, 4); p.setMargins(m, m, m, m); return p; }
    /**
     * Full-width block whose only spacing is the given top margin in dp.
     */
    private LinearLayout.LayoutParams stack(int topDp) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); p.topMargin = Theme.dp(this, topDp); return p; }

    /**
     * Text size uses COMPLEX_UNIT_PX, so 15 is raw pixels and does not scale with density like the
     * dp padding does.
     */
    private Switch sw(String label, boolean on, CompoundButton.OnCheckedChangeListener l) {
        Switch s = new Switch(this); s.setText(label); s.setTextColor(Theme.TEXT); s.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15f); s.setChecked(on); int p = Theme.dp(this, 8); s.setPadding(p, p, p, p); s.setOnCheckedChangeListener(l); return s;
    }

    private void build() {
        // Index 3 marks this screen in the navigation bar, and nav(3) returns without starting
        // anything.
        Cockpit.Frame f = Cockpit.scaffold(this, 3, this::nav);
        f.topbar.addView(Cockpit.crumbTitle(this, "Lokale KI", "Erkennung"));

        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL); int pad = Theme.dp(this, 22); col.setPadding(pad, pad, pad, pad);
        col.addView(Cockpit.text(this, "On-Device-Erkennung ohne Cloud, ohne Gesicht/Kennzeichen/Identifikation.", 15, Theme.MUTED, Typeface.NORMAL));

        LinearLayout st = Cockpit.card(this); status = Cockpit.text(this, "", 15, Theme.TEXT, Typeface.NORMAL); st.addView(status); col.addView(st, stack(12));

        // Away-Modus / Bewegungs-Wächter
        LinearLayout gd = Cockpit.card(this);
        gd.addView(Cockpit.text(this, "Wächter (Away-Modus)", 18, Theme.TEXT, Typeface.BOLD));
        // The distance is rounded once while building, so a threshold changed elsewhere shows only
        // after the screen is rebuilt.
        gd.addView(Cockpit.text(this, "Scharf: Erkennung + Push aktiv, Anker-Standort gesetzt. Bewegt sich das Fahrzeug > " + Math.round(Guard.thresholdM(this)) + " m, kommt ein Alarm. Daueraufnahme läuft immer.", 15, Theme.MUTED, Typeface.NORMAL), stack(4));
        Switch armSw = sw("Wächter scharf", Guard.isArmed(this), (b2, armed) -> {
            if (armed) Guard.arm(this); else Guard.disarm(this);
            // The config is fetched again because arming or disarming goes through Guard rather
            // than through this object.
            config = engine.config(); refresh(); toast(armed ? "Wächter scharf" : "Wächter aus");
        });
        gd.addView(armSw, stack(8));
        col.addView(gd, stack(12));

        // Schnellaktionen
        LinearLayout actRow = new LinearLayout(this); actRow.setOrientation(LinearLayout.HORIZONTAL);
        Button start = Cockpit.primary(this, "Start"), stop = Cockpit.ghost(this, "Stopp"), snooze = Cockpit.ghost(this, "30 Min Pause");
        // Start sets both enable flags before starting the engine, and save() then persists them.
        start.setOnClickListener(v -> { config.enabled = true; config.objectDetectionEnabled = true; engine.start(); save(); });
        stop.setOnClickListener(v -> { config.enabled = false; engine.stop(); save(); });
        // Snooze only calls the engine and does not save the config, so no config field changes.
        snooze.setOnClickListener(v -> { engine.snooze(30); refresh(); toast("30 Minuten pausiert"); });
        for (Button b : new Button[]{start, stop, snooze}) actRow.addView(b, cell());
        col.addView(actRow, stack(12));

        // Klassen & Mitteilungen
        LinearLayout cl = Cockpit.card(this);
        cl.addView(Cockpit.text(this, "Klassen & Meldungen", 18, Theme.TEXT, Typeface.BOLD));
        // Each class switch writes its own flag and saves at once; there is no shared apply step.
        cl.addView(sw("Personen erkennen", config.detectPersons, (b, v) -> { config.detectPersons = v; save(); }), stack(8));
        cl.addView(sw("Fahrzeuge erkennen", config.detectVehicles, (b, v) -> { config.detectVehicles = v; save(); }));
        cl.addView(sw("Tiere erkennen", config.detectAnimals, (b, v) -> { config.detectAnimals = v; save(); }));
        cl.addView(sw("Lokale Benachrichtigungen", config.notificationsEnabled, (b, v) -> { config.notificationsEnabled = v; save(); }));
        cl.addView(sw("Objektrahmen anzeigen", config.showBoxes, (b, v) -> { config.showBoxes = v; save(); }));
        col.addView(cl, stack(12));

        // Kameras für die Erkennung (welche Kanäle die KI auswertet)
        LinearLayout cam = Cockpit.card(this);
        cam.addView(Cockpit.text(this, "Kameras für Erkennung", 18, Theme.TEXT, Typeface.BOLD));
        cam.addView(Cockpit.text(this, "Welche Kameras die KI auswertet.", 15, Theme.MUTED, Typeface.NORMAL), stack(4));
        String[] cn = {"Front", "Heck", "Links", "Rechts"};
        // The camera index doubles as the position in detectCam, while camOn supplies the starting
        // state, so channel 0 is Front up to 3 for Rechts.
        for (int c = 0; c < 4; c++) {
            final int ci = c;
            cam.addView(sw(cn[c], config.camOn(c), (b, v) -> { config.detectCam[ci] = v; save(); }), stack(4));
        }
        col.addView(cam, stack(12));

        // Profile
        LinearLayout pr = Cockpit.card(this);
        pr.addView(Cockpit.text(this, "Profile", 18, Theme.TEXT, Typeface.BOLD));
        LinearLayout pRow = new LinearLayout(this); pRow.setOrientation(LinearLayout.HORIZONTAL);
        // Any JSON or parsing error ends the loop silently, so the row keeps only the profile
        // buttons added before the failure.
        try {
            JSONArray profiles = DetectionProfiles.list();
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject p = profiles.getJSONObject(i);
                String id = p.getString("id");
                // The profile is applied to the config before engine.start, and save() then
                // persists the new values.
                Button b = Cockpit.ghost(this, p.getString("name")); b.setOnClickListener(v -> { DetectionProfiles.apply(config, id); engine.start(); save(); toast("Profil " + id + " aktiv"); }); pRow.addView(b, cell());
            }
        } catch (Exception ignored) {}
        pr.addView(pRow, stack(8));
        col.addView(pr, stack(12));

        // Shows the engine's whole status JSON as raw text.
        Button diag = Cockpit.ghost(this, "Diagnose anzeigen"); diag.setOnClickListener(v -> show("KI Status", engine.statusJson().toString())); col.addView(diag, stack(12));

        ScrollView sv = new ScrollView(this); sv.addView(col); f.content.addView(sv);
        setContentView(f.root);
    }

    /**
     * Maps bar index to screen: 0 live view, 1 media, 2 media on the events tab, 3 this screen, 4
     * storage, any other value settings.
     */
    private void nav(int i) {
        Intent n;
        if (i == 0) n = new Intent(this, LiveActivity.class);
        else if (i == 1) n = new Intent(this, NativeMediaActivity.class);
        else if (i == 2) { n = new Intent(this, NativeMediaActivity.class); n.putExtra("tab", "events"); }
        else if (i == 4) n = new Intent(this, NativeStorageActivity.class);
        else if (i == 3) return; else n = new Intent(this, NativeSettingsActivity.class);
        startActivity(n);
    }

    /**
     * Every change goes through here so persisting and redrawing the status always happen
     * together.
     */
    private void save() { engine.saveConfig(); refresh(); }

    /**
     * The model name comes from the status JSON and shows "-" when the key is missing; motion is
     * reported only while the Guard is armed.
     */
    private void refresh() {
        status.setText("Status: " + (engine.running() ? "aktiv" : "aus")
                + " · Wächter " + (Guard.isArmed(this) ? (Guard.isMoving(this) ? "scharf · BEWEGUNG!" : "scharf") : "aus")
                + " · Profil " + config.profile
                + " · FPS " + config.targetFps
                + " · Modell " + engine.statusJson().optString("modelName", "-"));
    }
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
    private void show(String t, String m) { new AlertDialog.Builder(this).setTitle(t).setMessage(m).setPositiveButton("OK", null).show(); }
}
