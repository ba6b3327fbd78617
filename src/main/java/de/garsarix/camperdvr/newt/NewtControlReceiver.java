package de.garsarix.camperdvr.newt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.garsarix.camperdvr.common.AppLog;

/**
 * Steuer-Broadcast für newt (Konfiguration + Start/Stop).
 *
 * <p>Nur übergebene Extras (id, secret, endpoint, enabled) werden gesetzt.
 * Danach startet bzw. stoppt der Dienst entsprechend. id/secret werden nie
 * im Klartext geloggt, nur ob sie gesetzt sind.
 */
public class NewtControlReceiver extends BroadcastReceiver {

    public static final String ACTION_CONFIG = "de.garsarix.camperdvr.NEWT_CONFIG";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so nothing is stored and the service is not touched.
        if (intent == null || !ACTION_CONFIG.equals(intent.getAction())) return;
        SharedPreferences sp = context.getSharedPreferences(NewtService.PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // Only extras that are present overwrite stored values; absent ones keep what was stored
        // before.
        if (intent.hasExtra("id")) ed.putString("id", intent.getStringExtra("id"));
        if (intent.hasExtra("secret")) ed.putString("secret", intent.getStringExtra("secret"));
        if (intent.hasExtra("endpoint")) ed.putString("endpoint", intent.getStringExtra("endpoint"));
        if (intent.hasExtra("enabled")) ed.putBoolean("enabled", intent.getBooleanExtra("enabled", false));
        ed.apply();
        // apply() updates the in-memory values at once, so these reads and shouldRun() already see
        // the new values before the disk write ends.
        AppLog.i("newt CONFIG: enabled=" + sp.getBoolean("enabled", false)
                + " endpoint=" + sp.getString("endpoint", "")
                + " id?" + !sp.getString("id", "").isEmpty()
                + " secret?" + !sp.getString("secret", "").isEmpty());
        // Dienst gemäß neuer Konfiguration starten oder stoppen
        if (NewtService.shouldRun(context)) NewtService.start(context);
        else NewtService.stop(context);
    }
}
