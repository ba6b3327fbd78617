package de.garsarix.camperdvr;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.detection.DetectionConfig;
import de.garsarix.camperdvr.detection.DetectionEngine;
import de.garsarix.camperdvr.detection.TelegramDvr;

import org.json.JSONObject;

/**
 * "Wachmodus": Bewegungsalarm per GPS.
 *
 * Solange scharf geschaltet und ein Standplatz gesetzt ist, wird per Telegram
 * alarmiert, sobald die Entfernung vom Standplatz einen Schwellwert \u00fcberschreitet.
 *
 * Der Standplatz wird beim Scharfschalten gesetzt
 * (letzte bekannte Position oder erster GPS-Fix).
 *
 * Persistenz: SharedPreferences "guard"
 */
public final class Guard {
    public static final String PREF = "guard";

    private static final float DEFAULT_THRESHOLD_M = 150f;
    /**
     * After a movement is detected, a new alarm is only sent once 10 minutes (600000 ms) have
     * passed since the last one.
     */
    private static final long  ALERT_COOLDOWN_MS   = 600_000L; // 10 min zwischen Alarmen

    private Guard() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static boolean isArmed(Context ctx) {
        return prefs(ctx).getBoolean(K_ARMED, false);
    }

    public static boolean isMoving(Context ctx) {
        return prefs(ctx).getBoolean(K_MOVING, false);
    }

    public static float thresholdM(Context ctx) {
        return prefs(ctx).getFloat(K_THRESHOLD, DEFAULT_THRESHOLD_M);
    }

    public static void setThresholdM(Context ctx, float m) {
        // The threshold never drops below 20 m. It has no upper limit.
        if (m < 20f) m = 20f;
        prefs(ctx).edit().putFloat(K_THRESHOLD, m).apply();
    }

    /** Scharf schalten und Standplatz erfassen. Schaltet automatisch die KI-Objekterkennung ein. */
    public static void arm(Context ctx) {
        final Context app = ctx.getApplicationContext();
        // KI als Wach-Sensor einschalten, inkl. Benachrichtigungen und Telegram.
        try {
            DetectionEngine de = DetectionEngine.get(app);
            DetectionConfig c = de.config();
            // Arming changes and saves the detection settings for good. disarm() turns off the
            // detection flags again but leaves notifications and Telegram on.
            c.enabled = true;
            c.objectDetectionEnabled = true;
            c.notificationsEnabled = true;
            c.telegramEnabled = true;
            de.saveConfig();
            de.start();
        } catch (Throwable t) { AppLog.i("Guard.arm detection err " + t); }
        // Arming clears any old movement state, so the first move after arming can raise an alarm.
        prefs(app).edit().putBoolean(K_ARMED, true).putBoolean(K_MOVING, false)
            .remove(K_MOVING_SINCE).apply();
        // Aufnahme sicherstellen.
        try { RecordingService.start(app); } catch (Throwable ignored) {}
        // Standplatz aus letzter bekannter Position; evaluate() setzt ihn sonst beim ersten GPS-Fix.
        setAnchor(app, Heartbeat.bestLocation(app));
        AppLog.i("Guard ARMED anchorSet=" + prefs(app).contains(K_LAT) + " threshold=" + thresholdM(app));
    }

    /** Wachmodus abschalten: Alarm und KI aus, Standplatz l\u00f6schen. */
    public static synchronized void disarm(Context ctx) {
        final Context app = ctx.getApplicationContext();
        try {
            DetectionEngine de = DetectionEngine.get(app);
            DetectionConfig c = de.config();
            c.enabled = false;            // KI-Inferenz stoppen
            c.objectDetectionEnabled = false;
            de.saveConfig();
            de.stop();
        } catch (Throwable t) { AppLog.i("Guard.disarm detection err " + t); }
        prefs(app).edit().putBoolean(K_ARMED, false).putBoolean(K_MOVING, false)
            .remove(K_MOVING_SINCE).remove(K_LAT).remove(K_LON).remove(K_ANCHOR_AT).apply();
        AppLog.i("Guard DISARMED");
    }

    /** Standplatz setzen; null l\u00f6scht ihn. */
    public static void setAnchor(Context ctx, Location loc) {
        SharedPreferences.Editor ed = prefs(ctx).edit();
        if (loc == null) { ed.remove(K_LAT).remove(K_LON).remove(K_ANCHOR_AT); }
        else {
            ed.putFloat(K_LAT, (float) loc.getLatitude())
              .putFloat(K_LON, (float) loc.getLongitude())
              .putLong(K_ANCHOR_AT, System.currentTimeMillis());
        }
        ed.apply();
    }

    private static boolean hasAnchor(Context ctx) {
        return prefs(ctx).contains(K_LAT) && prefs(ctx).contains(K_LON);
    }

    /**
     * Entfernung vom Standplatz berechnen und bei Bedarf einen Alarm ausl\u00f6sen.
     * Liefert -1, wenn nicht scharf, ohne Position oder bei einem Fehler.
     */
    public static synchronized float evaluate(Context ctx, Location current) {
        final Context app = ctx.getApplicationContext();
        if (!isArmed(app) || current == null) return -1f;

        // Standplatz beim ersten GPS-Fix setzen, falls noch nicht gesetzt
        if (!hasAnchor(app)) {
            setAnchor(app, current);
            AppLog.i("Guard anchor lazily set from first fix");
            return 0f;
        }

        SharedPreferences p = prefs(app);
        // The coordinates are stored as floats, which lose precision. Near 50° latitude a float
        // step is about 4e-6°, less than half a metre, which is small next to the 20 m minimum.
        float aLat = p.getFloat(K_LAT, 0f), aLon = p.getFloat(K_LON, 0f);
        float[] dist = new float[1];
        try { Location.distanceBetween(aLat, aLon, current.getLatitude(), current.getLongitude(), dist); }
        catch (Throwable t) { return -1f; }
        final float d = dist[0];

        final float threshold = thresholdM(app);
        final boolean moving = isMoving(app);
        // K_MOVING stays true once set and is only cleared by arm() or disarm(). So each arming
        // gives at most one alert, even if the vehicle keeps moving.
        if (d > threshold && !moving) {
            // Bewegung erkannt: einmalig alarmieren
            final long now = System.currentTimeMillis();
            final long lastAlert = p.getLong(K_LAST_ALERT, 0);
            // The movement flag is set even while the cooldown holds back the alarm. A move within
            // 10 minutes of the last alert is therefore never reported during this arming.
            p.edit().putBoolean(K_MOVING, true).putLong(K_MOVING_SINCE, now).apply();
            if (now - lastAlert < ALERT_COOLDOWN_MS) return d; // Spam vermeiden
            p.edit().putLong(K_LAST_ALERT, now).apply();
            final Location loc = current;
            // Telegram is sent on its own thread so the network call never blocks the location
            // callback or this lock.
            new Thread("guard-alert") {
                @Override public void run() { sendMovementAlert(app, d, loc); }
            }.start();
            // Detection ist bereits durch arm() eingeschaltet; disarm() schaltet sie wieder aus.
        }
        return d;
    }

    /** Wrapper f\u00fcr Positions-Callbacks; Fehler werden verschluckt. */
    public static void onLocation(Context ctx, Location loc) {
        try { evaluate(ctx, loc); } catch (Throwable ignored) {}
    }

    private static void sendMovementAlert(Context ctx, float distM, Location loc) {
        try {
            final SharedPreferences hb = ctx.getSharedPreferences("heartbeat", Context.MODE_PRIVATE);
            String vehicle = hb.getString("hb_vehicle", "").trim();
            String mapsUrl = "https://maps.google.com/?q=" + loc.getLatitude() + "," + loc.getLongitude();
            String msg = "\ud83d\ude97 <b>Fahrzeug bewegt sich!</b>\n"
                + (vehicle.length() > 0 ? vehicle + " \u00b7 " : "")
                + Math.round(distM) + " m vom Standplatz entfernt.\n"
                + "\ud83d\udccd " + mapsUrl;
            TelegramDvr tg = new TelegramDvr(ctx, null);
            boolean sent = tg.sendAlert(msg);
            AppLog.i("Guard movement alert sent=" + sent + " dist=" + Math.round(distM) + "m");
        } catch (Throwable t) { AppLog.i("Guard alert err " + t); }
    }

    public static JSONObject json(Context ctx) {
        JSONObject r = new JSONObject();
        try {
            SharedPreferences p = prefs(ctx);
            r.put("armed", isArmed(ctx));
            r.put("moving", isMoving(ctx));
            r.put("threshold_m", Math.round(thresholdM(ctx)));
            if (hasAnchor(ctx)) {
                JSONObject a = new JSONObject();
                // Rounded to 6 decimal places; for example 48.1234567 becomes 48.123457.
                a.put("lat", Math.round(p.getFloat(K_LAT, 0f) * 1e6) / 1e6);
                a.put("lon", Math.round(p.getFloat(K_LON, 0f) * 1e6) / 1e6);
                a.put("at", p.getLong(K_ANCHOR_AT, 0));
                r.put("anchor", a);
            }
            // The time movement began, in epoch ms; 0 means no movement has been recorded.
            long movingSince = p.getLong(K_MOVING_SINCE, 0);
            if (movingSince > 0) r.put("moving_since", movingSince);
        } catch (Throwable ignored) {}
        return r;
    }

    // Prefs-Schl\u00fcssel
    private static final String K_ARMED       = "armed";
    private static final String K_MOVING      = "moving";
    private static final String K_MOVING_SINCE= "moving_since";
    private static final String K_LAT         = "anchor_lat";
    private static final String K_LON         = "anchor_lon";
    private static final String K_ANCHOR_AT   = "anchor_at";
    private static final String K_THRESHOLD   = "threshold_m";
    private static final String K_LAST_ALERT  = "last_alert_at";
}
