package de.garsarix.camperdvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.garsarix.camperdvr.common.AppLog;

/**
 * Konfiguriert den Diebstahl-Wächter per Broadcast (Gegenstück zu HeartbeatConfigReceiver).
 *
 * Extras (alle optional, nur gesetzte wirken): "armed"(bool) · "anchor"(String "here" = aktuelle Position
 * als Anker setzen) · "anchor_lat"+"anchor_lon"(float) · "threshold"(int, Meter).
 */
public class GuardConfigReceiver extends BroadcastReceiver {

    public static final String ACTION = "de.garsarix.camperdvr.GUARD_CONFIG";

    @Override
    public void onReceive(final Context ctx, Intent in) {
        if (in == null) return;
        if (!ACTION.equals(in.getAction())) return;
        final Context app = ctx.getApplicationContext();
        // goAsync + Worker-Thread: die eigentliche Arbeit läuft außerhalb von onReceive.
        final PendingResult pr = goAsync();
        // Schwellwert wird direkt im Receiver gesetzt, der Rest im Worker-Thread.
        if (in.hasExtra("threshold")) {
            // If the extra is present but not an int, getIntExtra yields the 150 fallback. Errors
            // here are swallowed so the remaining extras still apply.
            try { Guard.setThresholdM(app, in.getIntExtra("threshold", 150)); } catch (Throwable ignore) {}
        }
        final boolean hasArmed = in.hasExtra("armed");
        final boolean armedVal = in.getBooleanExtra("armed", false);
        final boolean resetAnchorHere = "here".equalsIgnoreCase(in.getStringExtra("anchor"));
        final boolean hasAnchor = in.hasExtra("anchor_lat") && in.hasExtra("anchor_lon");
        // Coordinates arrive as float extras, so the anchor carries only float precision. The 0
        // fallback never reaches setAnchor, because hasAnchor needs both extras.
        final double anchorLat = in.getFloatExtra("anchor_lat", 0f);
        final double anchorLon = in.getFloatExtra("anchor_lon", 0f);
        // pr.finish() in the finally block ends the async broadcast on every path, including
        // errors.
        new Thread("guard-config") {
            @Override public void run() {
                try {
                    // Arming runs before the anchor step, so "armed"=true sent together with
                    // anchor "here" already passes the isArmed check below.
                    if (hasArmed) {                                               // nur wenn "armed" mitgeschickt wurde — ohne das Extra bleibt der Zustand unverändert
                        if (armedVal) Guard.arm(app); else Guard.disarm(app);
                    }
                    // When both are sent, explicit coordinates win and "here" is ignored.
                    if (hasAnchor) {                                              // explizite lat/lon → Anker direkt setzen
                        android.location.Location l = new android.location.Location("manual");
                        l.setLatitude(anchorLat);
                        l.setLongitude(anchorLon);
                        Guard.setAnchor(app, l);
                    } else if (resetAnchorHere && Guard.isArmed(app)) {  // nur scharf: Anker auf die beste bekannte aktuelle Position
                        Guard.setAnchor(app, Heartbeat.bestLocation(app));
                    }
                    try { Heartbeat.postAsync(app); } catch (Throwable ig) {}     // neuen Zustand sofort melden
                    AppLog.i("Guard config: armedExtra=" + hasArmed + " armed=" + armedVal
                            + " thresholdExtra=" + in.hasExtra("threshold") + " resetAnchor=" + resetAnchorHere);
                } catch (Throwable e) { AppLog.i("Guard config err " + e); }
                finally { try { pr.finish(); } catch (Throwable ig) {} }
            }
        }.start();
    }
}
