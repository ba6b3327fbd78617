package de.garsarix.camperdvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.garsarix.camperdvr.common.AppLog;

/**
 * Setzt die Heartbeat-Konfiguration per Broadcast.
 *
 * Extras (alle optional, nur gesetzte Felder werden überschrieben):
 * "url", "token", "vehicle" (String) · "enabled" (bool).
 */
public class HeartbeatConfigReceiver extends BroadcastReceiver {

    public static final String ACTION = "de.garsarix.camperdvr.HEARTBEAT_CONFIG";

    @Override
    public void onReceive(Context ctx, Intent in) {
        if (in == null) return;
        if (!ACTION.equals(in.getAction())) return;
        final Context app = ctx.getApplicationContext();
        SharedPreferences.Editor ed = app.getSharedPreferences(Heartbeat.PREF, Context.MODE_PRIVATE).edit();
        // A string extra sent with a null value clears the stored key; with hb_url cleared, posts
        // go to DEFAULT_URL.
        if (in.hasExtra("url")) ed.putString("hb_url", in.getStringExtra("url"));
        if (in.hasExtra("token")) ed.putString("hb_token", in.getStringExtra("token"));
        if (in.hasExtra("vehicle")) ed.putString("hb_vehicle", in.getStringExtra("vehicle"));
        // An "enabled" extra of the wrong type counts as true.
        if (in.hasExtra("enabled")) ed.putBoolean("hb_enabled", in.getBooleanExtra("enabled", true));
        // apply() writes to disk later but updates the in-memory prefs at once, so configured()
        // below already sees the new values.
        ed.apply();
        // Protokolliert nur, ob ein Token kam — nie den Token selbst.
        AppLog.i("Heartbeat config: vehicle=" + in.getStringExtra("vehicle")
                + " tokenSet=" + in.hasExtra("token") + " enabledExtra=" + in.hasExtra("enabled"));
        // Bei vollständiger Konfiguration den Dienst starten und sofort einen Heartbeat senden.
        if (Heartbeat.configured(app)) {
            // A failed service start is ignored so the heartbeat is still sent.
            try { RecordingService.start(app); } catch (Throwable ig) {}
            Heartbeat.postAsync(app);
        }
    }
}
