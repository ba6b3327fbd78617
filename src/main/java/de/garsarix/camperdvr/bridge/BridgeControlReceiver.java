package de.garsarix.camperdvr.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Steuerung der Bridge per Broadcast:
 *   Start (+Konfig, Autostart an):
 *     adb shell am broadcast -a de.garsarix.camperdvr.CAMBRIDGE_START \
 *       --ei port 8555 --es token <token>
 *   Konfiguration (startet die Bridge ebenfalls, Autostart an):
 *     adb shell am broadcast -a de.garsarix.camperdvr.CAMBRIDGE_CONFIG \
 *       --ei port 8555 --es token <token>
 *   Stop (+Autostart aus):
 *     adb shell am broadcast -a de.garsarix.camperdvr.CAMBRIDGE_STOP
 */
public class BridgeControlReceiver extends BroadcastReceiver {
    public static final String ACTION_START  = "de.garsarix.camperdvr.CAMBRIDGE_START";
    public static final String ACTION_STOP   = "de.garsarix.camperdvr.CAMBRIDGE_STOP";
    public static final String ACTION_CONFIG = "de.garsarix.camperdvr.CAMBRIDGE_CONFIG";

    @Override public void onReceive(Context ctx, Intent i) {
        if (i == null || i.getAction() == null) return;
        String a = i.getAction();
        SharedPreferences p = ctx.getSharedPreferences("cam_bridge", Context.MODE_PRIVATE);
        // START and CONFIG both store settings. Extras not given keep their stored values.
        if (ACTION_CONFIG.equals(a) || ACTION_START.equals(a)) {
            SharedPreferences.Editor e = p.edit();
            // The 8555 default only applies when the extra is present but not an int.
            if (i.hasExtra("port"))  e.putInt("port", i.getIntExtra("port", 8555));
            if (i.hasExtra("token")) e.putString("token", i.getStringExtra("token"));
            e.apply();
        }
        if (ACTION_STOP.equals(a)) {
            p.edit().putBoolean("autostart", false).apply();
            CamBridgeService.stop(ctx);
        } else {
            p.edit().putBoolean("autostart", true).apply();
            CamBridgeService.start(ctx);
        }
    }
}
