/*
 * Runs continuous recording as a foreground service. On each start it posts the notification, then
 * on a background thread connects the DVR service, waits up to 6 s and acquires the quad camera
 * under the "recording" tag. A main-looper handler drives two self-reposting jobs: a pruner every
 * 5 min (first after 60 s) that deletes recordings whose file-name time is older than two days,
 * and a 60 s heartbeat (first after 3 s). Location updates feed Heartbeat, Guard and TripLog. The
 * acquire thread and onDestroy set acquired and destroyed under the same lock, so whichever side
 * finishes last gives back the camera reference.
 */
package de.garsarix.camperdvr;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.common.CameraDefinition;
import de.garsarix.camperdvr.common.RecPaths;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.recording.RecordingIndex;
import de.garsarix.camperdvr.stream.CamperDvrEngine;
import de.garsarix.camperdvr.trip.TripLog;

import java.io.File;

/**
 * Daueraufnahme als Vordergrunddienst. Belegt die Rundumsicht für die
 * Aufnahme; alle 5 Min werden Aufnahmen älter als 2 Tage gelöscht.
 * Zusätzlich läuft ein 60s-Heartbeat mit Positionsverfolgung.
 */
public class RecordingService extends Service {

    public static final String PREF = "native_settings";
    public static final String KEY = "continuous_recording";
    /**
     * 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, which is two days.
     */
    private static final long RETENTION_MS = 2L * 24 * 60 * 60 * 1000;

    /**
     * acquiring stops a repeated onStartCommand from starting a second acquire thread. destroyed
     * tells a late-finishing acquire thread to hand its reference back.
     */
    private volatile boolean acquired = false, acquiring = false, destroyed = false;
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * The deletion runs on a fresh thread so file I/O stays off the main looper. The rescheduling
     * happens right away, so a slow prune can overlap the next one.
     */
    private final Runnable pruner = new Runnable() {
        @Override public void run() {
            new Thread(new Runnable() { @Override public void run() { pruneOld(); } },
                    "rec-prune").start();
            h.postDelayed(this, 5 * 60_000L);
        }
    };

    // Positionsupdates (GPS/Netz alle 30 s) an Heartbeat, Guard und TripLog weitergeben
    private LocationListener locListener;
    /**
     * Idempotent: once a listener exists, later calls return at once, even if both update requests
     * below threw. Without fine or coarse permission it returns quietly, and the heartbeat calls
     * it again every 60 s.
     */
    private void startLocation() {
        if (locListener != null) return;
        try {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (lm == null) return;
            // 1) sofort die letzte bekannte Position jedes Providers übernehmen
            for (String prov : new String[]{ LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER }) {
                // Each provider is wrapped on its own, so one that throws does not skip the
                // others. The result goes to Heartbeat unchecked.
                try { Heartbeat.onLocation(lm.getLastKnownLocation(prov)); }
                catch (Throwable ignored) {}
            }
            // 2) dann laufende Updates
            locListener = new LocationListener() {
                // Heartbeat gets the fix first. Guard and TripLog each sit in their own try, so a
                // failure in one still lets the other see the position.
                public void onLocationChanged(Location l) {
                    Heartbeat.onLocation(l);
                    try { Guard.onLocation(getApplicationContext(), l); }
                    catch (Throwable ignored) {}
                    // Fahrtenbuch
                    try { TripLog.get(getApplicationContext()).onLocation(l); }
                    catch (Throwable ignored) {}
                }
                public void onStatusChanged(String p, int s, Bundle b) {}
                public void onProviderEnabled(String p) {}
                public void onProviderDisabled(String p) {}
            };
            // Minimum interval 30,000 ms and minimum distance 25 m, delivered on the main looper.
            // The GPS and network registrations are separate, so an unavailable GPS provider still
            // leaves network updates.
            try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    30_000, 25, locListener, Looper.getMainLooper()); }
            catch (Throwable ignored) {}
            try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    30_000, 25, locListener, Looper.getMainLooper()); }
            catch (Throwable ignored) {}
            AppLog.i("heartbeat location tracking gestartet");
        } catch (Throwable t) { AppLog.i("startLocation err " + t); }
    }

    /**
     * The listener is cleared even if removeUpdates threw, so a later startLocation registers
     * again.
     */
    private void stopLocation() {
        try {
            if (locListener != null) {
                LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (lm != null) lm.removeUpdates(locListener);
            }
        } catch (Throwable ignored) {}
        locListener = null;
    }
    // Heartbeat alle 60 s: Server-Meldung und Fahrtenbuch-Tick mit der besten Position
    private final Runnable heartbeat = new Runnable() {
        // Calling startLocation on every tick picks up a location permission that was granted
        // after the service started.
        @Override public void run() {
            // Positionsverfolgung sicherstellen (startet nur einmal)
            startLocation();
            try {
                Heartbeat.postAsync(getApplicationContext());
            } catch (Throwable ignored) {}
            try {
                TripLog.get(getApplicationContext())
                        .onTick(Heartbeat.bestLocation(getApplicationContext()));
            } catch (Throwable ignored) {}
            // Reposts itself every 60,000 ms until onDestroy removes the callback.
            h.postDelayed(this, 60_000L);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Returns true when the preference has never been written.
     */
    public static boolean enabled(Context c) {
        return c.getSharedPreferences(PREF, MODE_PRIVATE).getBoolean(KEY, true);
    }

    /**
     * After startForegroundService, the service must call startForeground soon; onStartCommand
     * does this first via notif(). Refused starts are swallowed.
     */
    public static void start(Context c) {
        try { c.startForegroundService(new Intent(c, RecordingService.class)); }
        catch (Exception ignored) {}
    }

    public static void stop(Context c) {
        try { c.stopService(new Intent(c, RecordingService.class)); }
        catch (Exception ignored) {}
    }

    /**
     * Can run many times, for example on repeated start() calls or a sticky restart with a null
     * intent (the intent is not read). Acquisition starts only when neither acquired nor acquiring
     * is set. A failed acquire leaves acquired false, so the next start command retries.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        notif();
        if (!acquired && !acquiring) {
            acquiring = true;
            new Thread(new Runnable() { @Override public void run() {
                try {
                    DvrServiceConnector dvr = DvrServiceConnector.get(getApplicationContext());
                    dvr.connect();
                    // Polls up to 24 × 250 ms = 6 s, then proceeds to acquire even if the
                    // connection is still not up.
                    for (int i = 0; i < 24 && !dvr.connected(); i++) {
                        try { Thread.sleep(250); } catch (Exception ignored) {}
                    }
                    CamperDvrEngine engine = CamperDvrEngine.get(getApplicationContext(), dvr);
                    boolean ok = engine.acquire(CameraDefinition.QUAD, "recording", false), keep;
                    // Stopped while this thread waited: the reference is given back at once.
                    synchronized (RecordingService.this) { keep = ok && !destroyed; acquired = keep; }
                    if (ok && !keep) engine.release("recording", true);
                    AppLog.i("continuous recording acquire=" + ok);
                } catch (Throwable t) { AppLog.i("recording service err " + t); }
                // Reset outside the try, so an exception during connect or acquire still allows a
                // later retry.
                acquiring = false;
            }}, "rec-svc").start();
        }
        // Removing before reposting keeps repeated start commands from stacking extra pruner or
        // heartbeat chains.
        h.removeCallbacks(pruner);
        h.postDelayed(pruner, 60_000L);
        h.removeCallbacks(heartbeat);
        h.postDelayed(heartbeat, 3_000L);
        startLocation();
        // START_STICKY makes the system recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Timers and location updates stop first. Then the acquired flag is read and cleared in one
     * locked step. If the acquire thread is still running, it sees destroyed and releases on its
     * own.
     */
    @Override public void onDestroy() {
        h.removeCallbacks(pruner);
        h.removeCallbacks(heartbeat);
        stopLocation();
        boolean was;
        synchronized (this) { destroyed = true; was = acquired; acquired = false; }
        if (was) {
            // The release runs on its own thread, off the main looper.
            new Thread(new Runnable() { @Override public void run() {
                try {
                    CamperDvrEngine.get(getApplicationContext(),
                            DvrServiceConnector.get(getApplicationContext()))
                            .release("recording", true);
                } catch (Throwable ignored) {}
            }}, "rec-svc-stop").start();
        }
        super.onDestroy();
    }

    /** Löscht Aufnahmen, deren Dateiname eine Zeit älter als die Retention trägt. */
    private void pruneOld() {
        try {
            // Example: with a two-day retention, a file stamped three days ago is below the cutoff
            // and deleted, and one stamped yesterday is kept.
            long cutoff = System.currentTimeMillis() - RETENTION_MS;
            for (File dir : RecPaths.allEncoderDirs(this)) {
                String[] names = dir.list();
                if (names == null) continue;
                for (String n : names) {
                    // Only names whose parsed time is positive are candidates. Entries for which
                    // parseNameTime yields 0 or less are never deleted.
                    long t = RecordingIndex.parseNameTime(n);
                    if (t > 0 && t < cutoff) {
                        try { new File(dir, n).delete(); } catch (Exception ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Creating a channel that already exists is accepted by NotificationManager, so this is
     * repeated on every start. ID 43 differs from the web UI (42) and bridge (44) notifications,
     * so they show side by side. Tapping it opens CamperDvrActivity.
     */
    private void notif() {
        try {
            NotificationChannel ch = new NotificationChannel("recording",
                    "Daueraufnahme", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
            Notification.Builder b = new Notification.Builder(this, "recording");
            PendingIntent pi = PendingIntent.getActivity(this, 0,
                    new Intent(this, CamperDvrActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
            b.setContentTitle("Camper DVR – Daueraufnahme")
             .setContentText("Rundumsicht wird aufgezeichnet")
             .setSmallIcon(android.R.drawable.presence_video_online)
             .setOngoing(true).setContentIntent(pi);
            startForeground(43, b.build());
        } catch (Throwable t) { AppLog.i("notif err " + t); }
    }
}
