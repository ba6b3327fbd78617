/*
 * Runs the newt command-line binary from the app's native library folder as a child process inside
 * a foreground service that holds a partial CPU wake lock from onCreate to onDestroy. Each start
 * command reloads the credentials from the "newt" preferences, and it either stops the service or
 * makes sure one supervisor thread is running. That thread launches newt with the credentials in
 * its environment and waits for it to exit. It then restarts newt after a doubling delay. The
 * supervisor and a per-process log thread write a shared status string, which notif() shows in the
 * foreground notification.
 */
package de.garsarix.camperdvr.newt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;

import de.garsarix.camperdvr.CamperDvrActivity;
import de.garsarix.camperdvr.common.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;

/**
 * Fernzugriff via **newt**.
 *
 * <p>Startet die newt-CLI (<code>libnewt.so</code> aus dem nativen
 * Bibliotheksverzeichnis) mit den Zugangsdaten aus den Preferences als
 * Prozess-Umgebung. Ein Wächter-Thread startet newt neu, falls der Prozess
 * endet, mit exponentiellem Backoff.
 *
 * <p>Die Konfiguration wird per Broadcast gesetzt ({@link NewtControlReceiver}).
 * Der Dienst läuft im Vordergrund und hält einen CPU-WakeLock.
 */
public class NewtService extends Service {

    /**
     * Name of the preferences file that NewtControlReceiver writes and that shouldRun and
     * applyConfig read, using the keys id, secret, endpoint and enabled.
     */
    public static final String PREF = "newt";
    private static final String CHANNEL = "newt";
    private static final int NOTIF_ID = 45;
    // Exponentieller Backoff bei Neustarts: max. 1x/min statt Hot-Loop.
    // Nach >=60s stabilem Lauf auf 2s zurückgesetzt.
    private static final long BACKOFF_MIN_MS = 2_000L;
    /**
     * Restart delays double from BACKOFF_MIN_MS up to this cap: 2s, 4s, 8s, 16s, 32s, then 60s for
     * every later restart, since min(60s, 64s) is 60s.
     */
    private static final long BACKOFF_MAX_MS = 60_000L;
    private static final long STABLE_RUN_MS = 60_000L;

    /** Startet den Dienst im Vordergrund. */
    public static void start(Context ctx) {
        try {
            // A service started this way must call startForeground promptly, which onStartCommand
            // does through notif() before any config check.
            ctx.startForegroundService(new Intent(ctx, NewtService.class));
        } catch (Exception e) {
            // A refused start is only logged, so callers such as the broadcast receiver never see
            // the exception.
            AppLog.i("newt start abgelehnt " + e);
        }
    }

    public static void stop(Context ctx) {
        try {
            ctx.stopService(new Intent(ctx, NewtService.class));
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the same test as onStartCommand, but reads it straight from preferences, so a caller
     * can choose start or stop without the service running; values that are only whitespace count
     * as empty.
     */
    public static boolean shouldRun(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF, MODE_PRIVATE);
        return sp.getBoolean("enabled", false)
                && notEmpty(sp.getString("id", ""))
                && notEmpty(sp.getString("secret", ""))
                && notEmpty(sp.getString("endpoint", ""));
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /**
     * Read by the supervisor thread and cleared by onDestroy on the main thread; false ends the
     * restart loop.
     */
    private volatile boolean running = false;
    /**
     * Set only between the launch and the exit of a newt process in runNewtBlocking; stopProcess
     * takes it and clears it.
     */
    private volatile Process proc;
    private Thread supervisor;
    /**
     * Written by the supervisor and log threads; the notification shows a new value only when
     * notif() next runs.
     */
    private volatile String status = "gestoppt";
    private PowerManager.WakeLock wakeLock;
    /**
     * Snapshot taken by applyConfig on each start command; a newt process that is already running
     * keeps the values it was launched with until its next restart.
     */
    private String cfgId, cfgSecret, cfgEndpoint;
    private boolean cfgEnabled;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        acquireLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reloads the config first, so both the check below and the next newt launch use the
        // current preferences.
        applyConfig();
        // Runs before the early exit, so startForeground is called even when the service stops
        // itself right away.
        notif();
        if (!cfgEnabled || !hasFullConfig()) {
            status = "nicht konfiguriert / aus";
            AppLog.i("newt: nicht konfiguriert oder deaktiviert -> stoppe");
            stopProcess();
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating a disabled service, while the
            // running path returns START_STICKY so it is recreated after being killed.
            return START_NOT_STICKY;
        }
        ensureSupervisor();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared before the process is killed, so when waitFor returns in the supervisor its
        // running check breaks the loop instead of scheduling a restart.
        running = false;
        stopProcess();
        if (supervisor != null) {
            // The interrupt cuts short a pending backoff sleep or the 60s wait for a missing
            // binary.
            supervisor.interrupt();
            supervisor = null;
        }
        releaseLock();
        super.onDestroy();
    }

    // ---------------- Config ----------------

    private void applyConfig() {
        SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
        cfgId = sp.getString("id", "");
        cfgSecret = sp.getString("secret", "");
        cfgEndpoint = sp.getString("endpoint", "");
        cfgEnabled = sp.getBoolean("enabled", false);
    }

    private boolean hasFullConfig() {
        return notEmpty(cfgId) && notEmpty(cfgSecret) && notEmpty(cfgEndpoint);
    }

    // ---------------- Supervisor ----------------

    private synchronized void ensureSupervisor() {
        // Because the method is synchronized and checks this first, repeated start commands reuse
        // the live thread instead of launching a second newt.
        if (running && supervisor != null && supervisor.isAlive()) return;
        running = true;
        supervisor = new Thread(this::superviseLoop, "newt-supervisor");
        supervisor.setDaemon(true);
        supervisor.start();
    }

    private void superviseLoop() {
        long backoff = BACKOFF_MIN_MS;
        while (running) {
            int code;
            long t0 = System.currentTimeMillis();
            try {
                code = runNewtBlocking();
            } catch (Exception e) {
                code = -1;
                AppLog.i("newt Start-Fehler: " + e.getClass().getSimpleName());
            }
            // Checked right after newt exits, so a stop during the run ends the loop without
            // logging a restart.
            if (!running) break;
            long ran = System.currentTimeMillis() - t0;
            // Example: a 90s run resets backoff to 2s before the sleep, while a crash after 5s
            // keeps the current delay.
            if (ran >= STABLE_RUN_MS) backoff = BACKOFF_MIN_MS; // stabil gelaufen
            status = "beendet (code " + code + "), Neustart in " + (backoff / 1000) + "s";
            AppLog.i("newt beendet (code " + code + ") nach " + (ran / 1000)
                    + "s -> Neustart in " + (backoff / 1000) + "s");
            notif();
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                break;
            }
            // Doubling happens after the sleep, so the first restart waits 2s and the sleeps run
            // 2, 4, 8, 16, 32, 60, 60 seconds.
            backoff = Math.min(BACKOFF_MAX_MS, backoff * 2);
        }
        status = "gestoppt";
    }

    /** Startet newt blockierend und loggt relevante Zeilen; gibt Exit-Code zurück. */
    private int runNewtBlocking() throws Exception {
        File nat = new File(getApplicationInfo().nativeLibraryDir, "libnewt.so");
        if (!nat.exists()) {
            status = "Binary fehlt";
            AppLog.i("newt: libnewt.so fehlt (" + nat + ")");
            // Returning -2 after this wait makes the supervisor add its own backoff, so the first
            // retry comes about 62s later.
            Thread.sleep(60_000);   // kein Hot-Loop bei fehlendem Binary
            return -2;
        }
        File work = new File(getFilesDir(), "newt");
        if (!work.exists()) work.mkdirs();

        ProcessBuilder pb = new ProcessBuilder(nat.getAbsolutePath());
        pb.directory(work);
        Map<String, String> env = pb.environment();
        // Credentials travel only in the child's environment, and the log line below shows just
        // the first characters of the id.
        env.put("NEWT_ID", cfgId);
        env.put("NEWT_SECRET", cfgSecret);
        env.put("PANGOLIN_ENDPOINT", cfgEndpoint);
        env.put("LOG_LEVEL", "INFO");
        env.put("GODEBUG", "netdns=cgo");
        env.put("NEWT_SYSTEM_SUBSTRATE", "CONTAINER");
        // Merging stderr into stdout lets the single log thread read all output from one stream.
        pb.redirectErrorStream(true);

        AppLog.i("newt: starte (endpoint " + cfgEndpoint + ", id " + shortId(cfgId) + ")");
        status = "startet";
        Process p = pb.start();
        proc = p;

        final InputStream is = p.getInputStream();
        Thread logger = new Thread(() -> {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                String ln;
                while ((ln = r.readLine()) != null) {
                    String line = ln.trim();
                    if (line.isEmpty()) continue;
                    if (!isInteresting(line)) continue; // nicht alles loggen
                    AppLog.i("newt| " + line);
                    String lc = line.toLowerCase(Locale.US);
                    // Any logged line without "error" or "fail", for example one mentioning a
                    // tunnel or a peer, marks newt as connected.
                    if (!lc.contains("error") && !lc.contains("fail")) status = "verbunden/aktiv";
                }
            } catch (Exception ignored) {
            }
        }, "newt-log");
        logger.setDaemon(true);
        logger.start();

        // Blocks the supervisor until newt exits; the log thread ends when the output stream
        // reaches its end.
        int code = p.waitFor();
        proc = null;
        return code;
    }

    /** Nur verbindungs-/registrierungsrelevante Zeilen ins Protokoll. */
    static boolean isInteresting(String line) {
        String l = line.toLowerCase(Locale.US);
        return l.contains("connect") || l.contains("registr") || l.contains("websocket")
                || l.contains("tunnel") || l.contains("wireguard") || l.contains("error")
                || l.contains("fail") || l.contains("handshake") || l.contains("peer");
    }

    static String shortId(String id) {
        // Example: "abcdef" becomes "abcd…", while null or ids of four characters or fewer become
        // "****".
        return (id != null && id.length() > 4) ? id.substring(0, 4) + "…" : "****";
    }

    /**
     * Beendet den laufenden newt-Prozess: erst destroy(), dann bis zu ~1s
     * warten und notfalls destroyForcibly().
     */
    private void stopProcess() {
        Process cur = proc;
        // Taking the field and clearing it first means a later call finds nothing to stop.
        proc = null;
        if (cur == null) return;
        try {
            cur.destroy();
            int waited = 0;
            // Polls up to 10 times at 100ms, about one second, for a graceful exit before
            // destroyForcibly.
            while (waited < 10 && isAlive(cur)) {
                try {
                    Thread.sleep(100);
                    waited++;
                } catch (InterruptedException ignored) {
                    break;
                }
            }
            // erzwungen nur als Fallback
            if (isAlive(cur)) {
                cur.destroyForcibly();
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean isAlive(Process p) {
        try {
            // exitValue throws IllegalThreadStateException while the process is still running, and
            // this turns that exception into true.
            p.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    // ---------------- CPU-WakeLock ----------------

    private void acquireLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "camper:newt-cpu");
                // The lock is not reference counted, so the single release in releaseLock frees it
                // however often acquire ran.
                wakeLock.setReferenceCounted(false);
                // Acquired with no timeout, so it stays held until onDestroy releases it.
                wakeLock.acquire();
            }
        } catch (Exception e) {
            AppLog.i("newt wakeLock err " + e);
        }
    }

    private void releaseLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }
    }

    // ---------------- Notification ----------------

    private void notif() {
        try {
            // Registering an existing channel id again creates no second channel, so this runs
            // safely on every status update.
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Camper Fernzugriff (newt)",
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
            Notification.Builder b = new Notification.Builder(this, CHANNEL);
            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    new Intent(this, CamperDvrActivity.class), PendingIntent.FLAG_IMMUTABLE);
            b.setContentTitle("Fernzugriff aktiv")
                    .setContentText("newt: " + status)
                    .setSmallIcon(android.R.drawable.presence_video_online)
                    .setOngoing(true).setContentIntent(pi);
            // Reusing NOTIF_ID replaces the shown notification, so each call updates its text to
            // the current status.
            startForeground(NOTIF_ID, b.build());
        } catch (Throwable e) {
            AppLog.i("newt notif err " + e);
        }
    }
}
