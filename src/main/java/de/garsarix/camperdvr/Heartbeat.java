/*
 * Collects device and service telemetry into one JSON object and POSTs it to the configured fleet
 * URL. postAsync checks the gate, then starts a worker thread under a timed wake lock that calls
 * postBlocking. postBlocking rereads the preferences, probes the local bridge and runs each
 * private probe, which returns null or false on failure so only that field is left out. It then
 * evaluates the guard with the same position and sends everything through postJson. sLastLoc is
 * shared state: onLocation writes it and bestLocation reads it as its first candidate.
 */
package de.garsarix.camperdvr;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;

import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.common.RecPaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fleet-Heartbeat-Sender — reiner JSON-POST der Geräte-/Dienst-Telemetrie (Versionen, IP, Uptime,
 * Last, Speicher, Temperatur, GPS, Netz, Wächter-Zustand).
 *
 * Gate: "hb_enabled" (Default an) + "hb_token" + "hb_vehicle" gesetzt.
 */
public final class Heartbeat {
    private Heartbeat() {}

    static final String PREF = "heartbeat";                                      // Einstellungs-Datei: vehicle/url/token/enabled
    static final String DEFAULT_URL = "https://fleet-server.example/fleet/heartbeat";
    private static final String DASHBOARD_PACKAGE = "de.garsarix.camperdashboard";
    private static final String RADIO_PACKAGE = "de.garsarix.camperradio";
    private static final String TAG = "CamperDVR/Heartbeat";
    private static final int BRIDGE_PORT = 8555;                                 // lokaler Port der Live-Bridge

    // Zuletzt gemeldeter Fix, von Location-Listenern über onLocation() gefüllt.
    private static volatile android.location.Location sLastLoc;
    /**
     * Ordering uses the elapsed-realtime timestamp rather than wall-clock time, so changes to the
     * system clock cannot make an older fix look newer.
     */
    static void onLocation(android.location.Location l) {   // nur ein gleich alter oder neuerer Fix ersetzt den gespeicherten
        if (l == null) return;
        android.location.Location old = sLastLoc;
        if (old == null || l.getElapsedRealtimeNanos() >= old.getElapsedRealtimeNanos()) sLastLoc = l;
    }

    /**
     * Uses the same defaults as postBlocking: a missing "hb_enabled" counts as enabled, and a
     * whitespace-only token or vehicle counts as unset because of the trim.
     */
    public static boolean configured(Context ctx) {                              // Gate: aktiviert, Token und Fahrzeug gesetzt (nur Prefs, kein Netz)
        SharedPreferences p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return p.getBoolean("hb_enabled", true)
            && p.getString("hb_token", "").trim().length() > 0
            && p.getString("hb_vehicle", "").trim().length() > 0;
    }

    /** Einmaliger POST im Hintergrund-Thread, abgesichert durch einen zeitlich begrenzten WakeLock. */
    public static void postAsync(final Context ctx) {
        // The worker thread outlives the caller, so it only holds the application context.
        final Context app = ctx.getApplicationContext();
        // When not configured, no thread is started at all.
        if (!configured(app)) return;
        new Thread("hb-post") { @Override public void run() {
            PowerManager.WakeLock wl = null;
            try {
                PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "camper:hb-post");
                    // Not reference-counted, so the single release in finally frees it however
                    // many acquires happened.
                    wl.setReferenceCounted(false);
                    // The 8 s timeout releases the lock on its own even if postBlocking hangs. Its
                    // network waits alone add up to about 0.3 s for the bridge probe plus 2.5 s
                    // connect and 2.5 s read.
                    wl.acquire(8000L);                                            // Sicherheitsnetz gegen Hänger
                }
                postBlocking(app);
            } catch (Throwable t) { AppLog.i("Heartbeat postAsync failed " + t); }
            finally {
                // isHeld is checked because the timed acquire may already have expired by the time
                // the post returns.
                try { if (wl != null && wl.isHeld()) wl.release(); } catch (Throwable ig) {}
            }
        } }.start();
    }

    /**
     * Repeats the gate because it is package-visible and can be called without postAsync. It does
     * blocking socket and HTTP I/O, so callers must not run it on the main thread.
     */
    static void postBlocking(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String token = p.getString("hb_token", "").trim();
        String vehicle = p.getString("hb_vehicle", "").trim();
        if (!p.getBoolean("hb_enabled", true) || token.length() == 0 || vehicle.length() == 0) return;
        String url = p.getString("hb_url", DEFAULT_URL).trim();
        // A blank "hb_url" also falls back to the default, not only a missing one.
        if (url.length() == 0) url = DEFAULT_URL;
        // The probe result is written twice: as top-level "bridge" and as services.bridge.
        boolean bridgeUp = tcpOpen("127.0.0.1", BRIDGE_PORT, 300);       // lokale Erreichbarkeit der Bridge
        try {
            JSONObject body = new JSONObject();
            body.put("vehicle", vehicle);
            String dvrVer = pkgVersion(ctx, ctx.getPackageName());
            // The same version string is sent under both "version" and "dvr_version".
            if (dvrVer != null) { body.put("version", dvrVer); body.put("dvr_version", dvrVer); }
            String dashVer = pkgVersion(ctx, DASHBOARD_PACKAGE);
            if (dashVer != null) body.put("dashboard_version", dashVer);
            String ip = readIp(); if (ip != null) body.put("ip", ip);
            body.put("uptime", uptime());
            body.put("bridge", bridgeUp);
            JSONObject services = new JSONObject();
            services.put("dashboard", installed(ctx, DASHBOARD_PACKAGE));
            // Always true, since this code runs inside that package.
            services.put("dvr", true);
            services.put("radio", installed(ctx, RADIO_PACKAGE));
            services.put("bridge", bridgeUp);
            body.put("services", services);
            JSONArray cpu = loadAvg(); if (cpu != null) body.put("cpu", cpu);
            JSONObject st = storage(ctx); if (st != null) body.put("storage", st);
            Double thermalTemp = cpuTempC();
            if (thermalTemp != null) body.put("temp", thermalTemp);
            // This one position feeds both the "gps" field and Guard.evaluate, so they describe
            // the same fix.
            android.location.Location loc = bestLocation(ctx);
            JSONObject gps = gps(ctx, loc);
            if (gps != null) body.put("gps", gps);
            String net = netType(ctx);
            if (net != null) body.put("net", net);
            // Wächter mit der aktuellen Position auswerten; Felder nur senden, wenn scharf oder in Bewegung.
            try {
                Guard.evaluate(ctx, loc);
                // isArmed and isMoving are read after evaluate, so they reflect the state that
                // this very position produced.
                if (Guard.isArmed(ctx) || Guard.isMoving(ctx)) {
                    body.put("guard", Guard.isArmed(ctx));
                    body.put("moving", Guard.isMoving(ctx));
                    body.put("guard_detail", Guard.json(ctx));
                }
            } catch (Throwable ignore) { /* Wächter-Fehler dürfen den Heartbeat nicht verhindern */ }
            String urlA = url + (url.indexOf('?') >= 0 ? "&" : "?") + "t=" + Uri.encode(token);
            // There is no retry; the status is only logged, with -1 meaning the request never
            // completed.
            int rc = postJson(urlA, body.toString());
            // Log ohne Token.
            AppLog.i("Heartbeat POST rc=" + rc + " vehicle=" + vehicle + " bridge=" + bridgeUp + " net=" + net + " temp=" + thermalTemp);
        } catch (Throwable e) { AppLog.i("Heartbeat post failed " + e); }
    }

    // ---- Einzelproben: jeder Ausfall lässt nur das betroffene Feld weg ----

    private static String pkgVersion(Context ctx, String pkg) {                  // versionName; null wenn nicht installiert
        try { return ctx.getPackageManager().getPackageInfo(pkg, 0).versionName; }
        catch (Exception e) { return null; }
    }

    private static boolean installed(Context ctx, String pkg) {                  // reine Existenzprobe
        try { ctx.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (Exception e) { return false; }
    }

    private static String readIp() {                                             // erste IPv4 einer aktiven Nicht-Loopback-Schnittstelle
        try {
            for (NetworkInterface ni : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (Enumeration<InetAddress> a = ni.getInetAddresses(); a.hasMoreElements();) {
                    String h = a.nextElement().getHostAddress();
                    // The first match in interface enumeration order wins; a colon marks IPv6, and
                    // the "127." check skips any loopback address on a non-loopback interface.
                    if (h != null && h.indexOf(':') < 0 && !h.startsWith("127.")) return h;   // ':' filtert IPv6
                }
            }
        } catch (Exception ignore) {}
        return null;
    }

    private static String uptime() {                                             // seit Boot, elapsedRealtime läuft im Schlaf weiter
        long s = SystemClock.elapsedRealtime() / 1000;
        // 200000 s gives d=2, h=27200/3600=7, m=2000/60=33, so "2d 7h 33m". Below one day the day
        // part is left out, e.g. "5h 3m".
        long d = s / 86400, h = (s % 86400) / 3600, m = (s % 3600) / 60;
        return (d > 0 ? d + "d " : "") + h + "h " + m + "m";
    }

    private static boolean tcpOpen(String host, int port, int timeoutMs) {       // true, wenn die TCP-Verbindung zustande kommt
        Socket s = null;
        // Only connects, sends nothing, and closes in finally; any refusal or timeout yields
        // false.
        try { s = new Socket(); s.connect(new InetSocketAddress(host, port), timeoutMs); return true; }
        catch (Exception e) { return false; }
        finally { if (s != null) try { s.close(); } catch (Exception ignore) {} }
    }

    private static JSONArray loadAvg() {                                         // /proc/loadavg: die ersten 3 Felder (1/5/15 min)
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader("/proc/loadavg"));
            String t = r.readLine();
            if (t == null) return null;
            // "0.52 0.48 0.40 1/234 5678" yields [0.52, 0.48, 0.40]. A non-numeric field makes
            // parseDouble throw, and the whole array becomes null.
            String[] f = t.trim().split("\\s+");
            if (f.length < 3) return null;
            JSONArray a = new JSONArray();
            for (int i = 0; i < 3; i++) a.put(Double.parseDouble(f[i]));
            return a;
        } catch (Exception e) { return null; }
        finally { if (r != null) try { r.close(); } catch (Exception ignore) {} }
    }

    private static JSONObject storage(Context ctx) {                             // freier/gesamter Platz am Aufnahme-Ziel
        try {
            File base = RecPaths.base(ctx);
            if (base == null) return null;
            StatFs sf = new StatFs(base.getAbsolutePath());
            long free = sf.getAvailableBytes(), total = sf.getTotalBytes();
            JSONObject o = new JSONObject();
            o.put("free", free); o.put("total", total);
            // "usb" only when the location preference says usb and the USB target is available;
            // otherwise "internal".
            o.put("path", "usb".equals(RecPaths.location(ctx)) && RecPaths.usbAvailable(ctx) ? "usb" : "internal");
            return o;
        } catch (Throwable e) { return null; }
    }

    private static Double cpuTempC() {                                           // höchste plausible Temperatur aller thermal_zone*; null wenn keine lesbar
        double warmest = Double.NEGATIVE_INFINITY; boolean any = false;
        // Zones 0 to 31 are tried; missing, empty or unparsable zones are skipped individually.
        for (int i = 0; i < 32; i++) {
            BufferedReader r = null;
            try {
                File f = new File("/sys/class/thermal/thermal_zone" + i + "/temp");
                if (!f.exists()) continue;
                r = new BufferedReader(new FileReader(f));
                String t = r.readLine();
                if (t == null) continue;
                double v = Double.parseDouble(t.trim());
                // 45000 gives 45.0, 452 gives 45.2, and 45 stays as is. Values of exactly 1000 or
                // 200 are not scaled.
                if (v > 1000) v /= 1000; else if (v > 200) v /= 10;              // Milligrad bzw. Zehntelgrad auf °C umrechnen
                // Both bounds are exclusive, so -40 and 150 are discarded as implausible.
                if (v > -40 && v < 150) { any = true; if (v > warmest) warmest = v; }
            } catch (Exception ignore) {}
            finally { if (r != null) try { r.close(); } catch (Exception ignore) {} }
        }
        // Rounds to one decimal, so 47.36 becomes 47.4; null when no zone gave a plausible value.
        return any ? Math.round(warmest * 10.0) / 10.0 : null;
    }

    // Neuester Fix aus dem gespeicherten sLastLoc und den letzten bekannten Positionen aller Provider.
    static android.location.Location bestLocation(Context ctx) {
        try {
            // Returns null only when both fine and coarse permission are missing.
            if ((ctx.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)
                    && (ctx.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) return null;
            android.location.Location best = sLastLoc;
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // sLastLoc is the first candidate and then each provider in this order. The strict
            // comparison keeps the earlier candidate on equal timestamps. A SecurityException
            // aborts with null, while other provider errors are only skipped.
            if (lm != null) for (String p : new String[]{ LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
                try {
                    android.location.Location l = lm.getLastKnownLocation(p);
                    if (l != null && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) best = l;
                } catch (SecurityException s) { return null; }
                catch (Exception ignore) {}
            }
            return best;
        } catch (Throwable e) { return null; }
    }

    private static JSONObject gps(Context ctx, android.location.Location l) {    // {lat,lon,alt,age_s} — age_s = Alter des Fixes in Sekunden
        if (l == null) return null;
        try {
            // Age comes from the same monotonic clock as the fix timestamp, e.g. 12 500 ms between
            // them gives age_s 12.
            long ageMs = (SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos()) / 1000000L;
            JSONObject o = new JSONObject();
            // Rounded to six decimals, e.g. 52.5200066 becomes 52.520007.
            o.put("lat", Math.round(l.getLatitude() * 1e6) / 1e6);
            o.put("lon", Math.round(l.getLongitude() * 1e6) / 1e6);
            if (l.hasAltitude()) o.put("alt", Math.round(l.getAltitude()));
            // Clamped at zero in case the fix timestamp lies slightly ahead of the current
            // reading.
            o.put("age_s", Math.max(0L, ageMs / 1000L));
            return o;
        } catch (Throwable e) { return null; }
    }

    private static String netType(Context ctx) {                                 // wifi/mobile/ethernet/other/none über den ConnectivityManager
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            android.net.Network n = cm.getActiveNetwork();
            // "none" means no active network; null is returned only when the service is missing or
            // a call throws.
            if (n == null) return "none";
            NetworkCapabilities c = cm.getNetworkCapabilities(n);
            if (c == null) return "none";
            // Checked in this order, so a network reporting both Wi-Fi and cellular transport is
            // reported as "wifi".
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            return "other";
        } catch (Throwable e) { return null; }
    }

    private static int postJson(String urlStr, String json) {                    // rc: HTTP-Code, -1 bei Verbindungsfehler
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            // Connect and read each wait at most 2.5 s, keeping the post well inside the 8 s wake
            // lock.
            c.setConnectTimeout(2500);
            c.setReadTimeout(2500);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("content-type", "application/json");
            OutputStream os = c.getOutputStream();
            os.write(json.getBytes("UTF-8"));
            // The body must be fully written and closed before getResponseCode sends the request
            // and reads the status.
            os.close();
            // HTTP error statuses such as 401 or 500 are returned as they are; only I/O failures
            // end in -1.
            return c.getResponseCode();
        } catch (Exception e) { return -1; }
        finally { if (c != null) c.disconnect(); }
    }
}
