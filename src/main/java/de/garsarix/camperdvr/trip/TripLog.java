package de.garsarix.camperdvr.trip;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import de.garsarix.camperdvr.common.AppLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Fahrtenbuch: eine Fahrt beginnt, wenn ein Fix mehr als 200 m vom Standplatz
 * entfernt liegt, summiert die Strecke zwischen den Fixes und endet nach 5 Min
 * ohne Bewegung (geprüft im Tick). Fahrten in trips/trips-v1.json.
 */
public final class TripLog {
    private static final float START_M = 200f;
    private static final float MOVE_M = 50f;          // kleinere Sprünge während der Fahrt sind GPS-Rauschen
    private static final long IDLE_MS = 5 * 60_000L;

    private static TripLog inst;

    private final File file;
    private final File tmp;
    private Location parked;        // Standplatz (letztes Fahrtende bzw. erster Fix)
    private Location start;         // Beginn der laufenden Fahrt, null = keine Fahrt
    private Location lastMove;      // letzter Fix mit Bewegung
    private long startTime;
    private double distanceM;
    private long lastMoveAt;        // elapsedRealtime beim letzten Bewegungs-Fix
    private long lastFixNanos;

    public static synchronized TripLog get(Context ctx) {
        if (inst == null) inst = new TripLog(ctx.getApplicationContext());
        return inst;
    }

    private TripLog(Context ctx) {
        File dir = new File(ctx.getExternalFilesDir(null), "trips");
        dir.mkdirs();
        file = new File(dir, "trips-v1.json");
        tmp = new File(dir, "trips-v1.json.tmp");
    }

    public synchronized void onLocation(Location l) {
        if (l == null) return;
        lastFixNanos = Math.max(lastFixNanos, l.getElapsedRealtimeNanos());
        if (start == null) {
            if (parked == null) { parked = l; return; }
            float d = parked.distanceTo(l);
            if (d <= START_M) return;
            start = parked; startTime = l.getTime(); distanceM = d; lastMove = l;
            lastMoveAt = SystemClock.elapsedRealtime();
            AppLog.i("Fahrt gestartet");
            return;
        }
        float d = lastMove.distanceTo(l);
        if (d <= MOVE_M) return;
        distanceM += d;
        lastMove = l;
        lastMoveAt = SystemClock.elapsedRealtime();
    }

    /** Minütlich: neuere Position übernehmen, Fahrt nach 5 Min ohne Bewegung beenden. */
    public synchronized void onTick(Location bestOrNull) {
        if (bestOrNull != null && bestOrNull.getElapsedRealtimeNanos() > lastFixNanos) onLocation(bestOrNull);
        if (start == null || SystemClock.elapsedRealtime() - lastMoveAt < IDLE_MS) return;
        try {
            JSONObject t = new JSONObject();
            t.put("start", startTime);
            t.put("end", lastMove.getTime());
            t.put("startLat", start.getLatitude());
            t.put("startLon", start.getLongitude());
            t.put("endLat", lastMove.getLatitude());
            t.put("endLon", lastMove.getLongitude());
            t.put("distanceM", Math.round(distanceM));
            JSONArray a = trips();
            a.put(t);
            save(a);
            AppLog.i("Fahrt beendet " + Math.round(distanceM) + " m");
        } catch (Exception e) { AppLog.i("TripLog err " + e); }
        parked = lastMove;
        start = null; lastMove = null;
    }

    /** Alle gespeicherten Fahrten, älteste zuerst. */
    public synchronized JSONArray trips() {
        try {
            if (!file.exists()) return new JSONArray();
            byte[] b = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                int n = 0, r;
                while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
            }
            return new JSONObject(new String(b, "UTF-8")).getJSONArray("trips");
        } catch (Exception e) { return new JSONArray(); }
    }

    private void save(JSONArray a) throws Exception {
        JSONObject o = new JSONObject();
        o.put("version", 1);
        o.put("trips", a);
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(o.toString().getBytes("UTF-8"));
            out.getFD().sync();
        }
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file); }
    }
}
