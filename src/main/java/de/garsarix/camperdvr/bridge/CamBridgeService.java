/*
 * Foreground service for the camera bridge. onCreate loads port and token, takes a Wi-Fi and a CPU
 * lock, and starts an MjpegHttpServer that serves status JSON, webapp assets and a WebRTC
 * delegate. Each start command rereads the config, then either updates the token or restarts the
 * server on a new port. WebRTC sessions record a camera channel per session id. An offer turns the
 * encoder on for that camera, and closing the last client schedules the encoder off after 4 s
 * unless a new offer cancels it. onDestroy turns the encoder off, stops the server and releases
 * both locks.
 */
package de.garsarix.camperdvr.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import de.garsarix.camperdvr.CamperDvrActivity;
import de.garsarix.camperdvr.capture.DvrGlCaptureController;
import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.stream.DirectCaptureSessionManager;
import de.garsarix.camperdvr.web.Auth;
import de.garsarix.camperdvr.web.NetInfo;
import de.garsarix.camperdvr.webrtc.WebRtcLiveManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Vordergrunddienst der Kamera-Bridge: HTTP-Server mit WebRTC-Live-Vorschau
 * und Webapp, gehalten durch Wi-Fi-Lock und CPU-Wakelock.
 */
public class CamBridgeService extends Service {
    /**
     * Same preferences name that BridgeControlReceiver writes port, token and autostart into.
     */
    public static final String PREF = "cam_bridge";
    /**
     * Differs from IDs 42 and 43 used by the other foreground services, so the notifications don't
     * replace each other.
     */
    private static final int NOTIF_ID = 44;

    private int cfgPort;
    private String cfgToken;

    private MjpegHttpServer http;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private DvrServiceConnector dvr;
    // WebRTC-Encoder bei aktiven Clients einschalten, Abschaltung über den Main-Handler verzögern.
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps each WebRTC session id to the channel from channelForSlug (0 to 3, or -1 for unknown).
     */
    private final ConcurrentHashMap<String, Integer> sessionCam = new ConcurrentHashMap<>();
    /**
     * A single Runnable instance, so removeCallbacks in offer, close and onDestroy cancels the
     * exact pending shutdown.
     */
    private final Runnable disableWebrtcEncDelayed = this::disableWebrtcEncIfIdle;

    public static void start(Context c) {
        try { c.startForegroundService(new Intent(c, CamBridgeService.class)); }
        catch (Exception e) { AppLog.i("Bridge start abgelehnt " + e); }
    }
    public static void stop(Context c) {
        try { c.stopService(new Intent(c, CamBridgeService.class)); } catch (Exception ignored) {}
    }

    /**
     * The config must be loaded before ensureHttp reads cfgPort and cfgToken. dvr must be set
     * before any delegate call reaches engineController.
     */
    @Override public void onCreate() {
        super.onCreate();
        applyConfig();
        acquireLocks();
        dvr = DvrServiceConnector.get(getApplicationContext());
        ensureHttp();
    }

    private void applyConfig() {
        SharedPreferences p = getSharedPreferences(PREF, MODE_PRIVATE);
        // Defaults to port 8555 when nothing was configured by broadcast.
        cfgPort = p.getInt("port", 8555);
        // Without a token set by broadcast the bridge takes the Web-UI password.
        cfgToken = p.getString("token", new Auth(this).token());
    }

    /** HTTP-Server starten; läuft er bereits auf dem konfigurierten Port, wird
     *  nur das Token aktualisiert. Wird aus onCreate und onStartCommand gerufen. */
    private void ensureHttp() {
        try {
            // A change of token alone keeps the running server and just swaps its token.
            if (http != null && http.running() && http.port() == cfgPort) {
                http.setToken(cfgToken); return;
            }
            // The old server is stopped before the new one binds. Example: a config change from
            // 8555 to 9000 frees 8555 and then listens on 9000.
            if (http != null) { try { http.stop(); } catch (Exception ignored) {} }
            http = new MjpegHttpServer(cfgPort, cfgToken, this::statusJson, webrtcDelegate(), staticFiles());
            http.start();
        } catch (Exception e) { AppLog.i("Bridge HTTP start err " + e); }
    }

    /**
     * Rereading config here applies values a CAMBRIDGE_CONFIG or CAMBRIDGE_START broadcast stored
     * before restarting the service.
     */
    @Override public int onStartCommand(Intent i, int flags, int startId) {
        applyConfig();
        ensureHttp();
        notif();
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * A pending delayed shutdown is cancelled so it cannot fire on a destroyed service. The
     * encoder is switched off immediately instead.
     */
    @Override public void onDestroy() {
        // WebRTC-Encoder abschalten
        main.removeCallbacks(disableWebrtcEncDelayed);
        try { DvrGlCaptureController c = engineController(); if (c != null) c.enableWebrtcEncoder(false); }
        catch (Exception ignored) {}
        try { if (http != null) http.stop(); } catch (Exception ignored) {}
        releaseLocks();
        super.onDestroy();
    }

    // ── WebRTC-Direktvorschau ──
    private static int channelForSlug(String slug) {
        // Locale.US keeps lower-casing independent of the device language. Example: "Heck" becomes
        // "heck" and maps to 1; anything unmatched gives -1.
        if (slug == null) return -1;
        switch (slug.toLowerCase(Locale.US)) {
            case "front": case "0": return 0;
            case "heck": case "1": return 1;
            case "links": case "2": return 2;
            case "rechts": case "3": return 3;
            default: return -1;
        }
    }

    private DvrGlCaptureController engineController() {
        // Can return null; every caller checks before using it.
        return DirectCaptureSessionManager.get(getApplicationContext(), dvr).controller();
    }

    private void disableWebrtcEncIfIdle() {
        try {
            // Encoder nur abschalten, wenn kein WebRTC-Client mehr verbunden ist.
            WebRtcLiveManager w = WebRtcLiveManager.get(getApplicationContext(), dvr);
            // Rechecked when the delayed task fires, so a client that connected during the 4 s
            // wait keeps the encoder on.
            if (w.clients <= 0) {
                DvrGlCaptureController c = engineController();
                if (c != null) c.enableWebrtcEncoder(false);
            }
        } catch (Exception ignored) {}
    }

    private MjpegHttpServer.WebRtc webrtcDelegate() {
        return new MjpegHttpServer.WebRtc() {
            @Override public String create(String slug) {
                // The session is always created on "quad"; the slug only picks the camera channel
                // stored for the later offer.
                String sid = WebRtcLiveManager.get(getApplicationContext(), dvr).create("quad");
                sessionCam.put(sid, channelForSlug(slug));
                return sid;
            }
            @Override public String offer(String sid, String offer) throws Exception {
                // Encoder einschalten + gewählte Kamera setzen, bevor das Offer beantwortet wird
                main.removeCallbacks(disableWebrtcEncDelayed);
                DvrGlCaptureController c = engineController();
                if (c != null) {
                    c.enableWebrtcEncoder(true);
                    // A session id unknown to sessionCam falls back to -1, the same as an
                    // unrecognised slug.
                    Integer cam = sessionCam.get(sid);
                    c.setWebrtcCam(cam == null ? -1 : cam);
                }
                // The encoder is enabled before the answer is produced, and the returned string is
                // the answer to the browser's offer.
                return WebRtcLiveManager.get(getApplicationContext(), dvr).offer(sid, offer);
            }
            @Override public String state(String sid) {
                return WebRtcLiveManager.get(getApplicationContext(), dvr).state(sid);
            }
            @Override public void close(String sid) {
                WebRtcLiveManager.get(getApplicationContext(), dvr).close(sid);
                sessionCam.remove(sid);
                // Encoder erst nach 4 s ohne Clients abschalten
                if (WebRtcLiveManager.get(getApplicationContext(), dvr).clients <= 0) {
                    main.removeCallbacks(disableWebrtcEncDelayed);
                    // 4000 ms grace period; any offer in that window cancels it.
                    main.postDelayed(disableWebrtcEncDelayed, 4000);
                }
            }
            @Override public String status() {
                return WebRtcLiveManager.get(getApplicationContext(), dvr).statusJson();
            }
        };
    }

    private MjpegHttpServer.StaticFiles staticFiles() {
        final AssetManager am = getApplicationContext().getAssets();
        // The path is resolved under the "webapp/" asset folder. A missing asset raises
        // IOException and yields null. The stream is closed in every case.
        return path -> {
            InputStream in = null;
            try {
                in = am.open("webapp/" + path);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int r;
                while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
                return bo.toByteArray();
            } catch (IOException e) { return null; }
            finally { try { if (in != null) in.close(); } catch (Exception ignored) {} }
        };
    }

    // ── JSON-Status ──────────────────────────────────────────────────────────
    private String statusJson() {
        // Status der WebRTC-Sessions einbetten
        String wr = "{}";
        // If the WebRTC status cannot be read, an empty object is embedded so the JSON stays well
        // formed.
        try { wr = WebRtcLiveManager.get(getApplicationContext(), dvr).statusJson(); }
        catch (Throwable ignored) {}
        return "{\"app\":\"camper-webrtc-bridge\",\"version\":2,\"transport\":\"webrtc\",\"webapp\":\"/app/\","
                + "\"webrtc\":" + wr + "}";
    }

    // ── Locks + Notification ─────────────────────────────────────────────────
    private void acquireLocks() {
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // The lock is not reference counted, so a single release frees it however often
                // acquire ran. The Wi-Fi and CPU locks each have their own try, so one failing
                // still lets the other be taken.
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "camper:bridge-wifi");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
        } catch (Exception e) { AppLog.i("wifiLock err " + e); }
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "camper:bridge-cpu");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } catch (Exception e) { AppLog.i("wakeLock err " + e); }
    }
    /**
     * The isHeld checks skip locks that were never created or acquired.
     */
    private void releaseLocks() {
        try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Exception ignored) {}
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
    }

    private void notif() {
        try {
            NotificationChannel ch = new NotificationChannel("cambridge", "Camper Kamera-Bridge", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
            // The notification text shows the address NetInfo.displayUrl derives for the
            // configured port.
            String url = NetInfo.displayUrl("0.0.0.0", cfgPort);
            Notification.Builder b = new Notification.Builder(this, "cambridge");
            PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, CamperDvrActivity.class), PendingIntent.FLAG_IMMUTABLE);
            b.setContentTitle("Kamera-Bridge aktiv").setContentText("WebRTC " + url)
                    .setSmallIcon(android.R.drawable.presence_video_online)
                    .setOngoing(true).setContentIntent(pi);
            // notif() is called from onStartCommand, after ensureHttp, so each start posts the
            // foreground notification.
            startForeground(NOTIF_ID, b.build());
        } catch (Throwable t) { AppLog.i("bridge notif err " + t); }
    }
}
