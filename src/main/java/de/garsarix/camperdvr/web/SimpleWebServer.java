package de.garsarix.camperdvr.web;

import android.content.Context;
import android.content.SharedPreferences;

import de.garsarix.camperdvr.CamYield;
import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.common.CameraConfig;
import de.garsarix.camperdvr.common.CameraDefinition;
import de.garsarix.camperdvr.detection.DetectionConfig;
import de.garsarix.camperdvr.detection.DetectionDiagnostics;
import de.garsarix.camperdvr.detection.DetectionEngine;
import de.garsarix.camperdvr.detection.DetectionPrivacyReport;
import de.garsarix.camperdvr.detection.DetectionProfiles;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.recording.RecordingIndex;
import de.garsarix.camperdvr.stream.CamperDvrEngine;
import de.garsarix.camperdvr.stream.DirectCaptureSessionManager;
import de.garsarix.camperdvr.stream.QuadSurfaceProbe;
import de.garsarix.camperdvr.stream.RtspServer;
import de.garsarix.camperdvr.trip.TripLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Web-UI: plain HTTP/1.1 on a ServerSocket, one thread per connection, one request per
 * connection. Every /api/ call needs the admin token (Bearer or ?token=).
 */
public class SimpleWebServer {
    private static SimpleWebServer instance;
    private final Context ctx;
    private final DvrServiceConnector dvr;
    private final RecordingIndex idx;
    private final Auth auth;
    private final MediaLibrary media;
    private final RecordingPlaybackCache cache;
    private ServerSocket serverSocket;
    public volatile String bindIp = "-";
    public volatile int port = 18443;
    public volatile int clients = 0;

    public static synchronized SimpleWebServer get(Context ctx) {
        if (instance == null) {
            Context app = ctx.getApplicationContext();
            instance = new SimpleWebServer(app, DvrServiceConnector.get(app), new RecordingIndex(app));
        }
        return instance;
    }

    public static synchronized SimpleWebServer peek() { return instance; }

    public SimpleWebServer(Context ctx, DvrServiceConnector dvr, RecordingIndex idx) {
        this.ctx = ctx.getApplicationContext();
        this.dvr = dvr;
        this.idx = idx;
        auth = new Auth(this.ctx);
        media = new MediaLibrary(this.ctx, dvr);
        cache = new RecordingPlaybackCache(this.ctx, idx);
    }

    /** No-op while running; a busy port is logged, not thrown. Also starts the RTSP server. */
    public synchronized void start(String bindIp, int port) {
        if (running()) return;
        this.bindIp = bindIp;
        this.port = port;
        try {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getByName(bindIp), port));
            serverSocket = s;
            this.port = s.getLocalPort();
            new Thread(() -> loop(s), "web-server").start();
            AppLog.i("web server bound " + bindIp + ":" + port);
        } catch (Exception e) {
            AppLog.i("web start failed " + e);
        }
        try { RtspServer.get(ctx, dvr).start(); } catch (Throwable t) { AppLog.i("rtsp start err " + t); }
    }

    public synchronized void stop() {
        try { if (serverSocket != null) serverSocket.close(); } catch (Exception ignored) {}
        serverSocket = null;
        try { RtspServer.get(ctx, dvr).stop(); } catch (Throwable t) { AppLog.i("rtsp stop err " + t); }
    }

    public boolean running() {
        ServerSocket s = serverSocket;
        return s != null && !s.isClosed();
    }

    public String adminTokenForLocalDisplayOnly() { return auth.token(); }

    public void setAdminPassword(String pw) { auth.setAdminToken(pw); }

    private void loop(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Socket c = s.accept();
                clients++;
                new Thread(() -> handle(c), "web-client").start();
            } catch (Exception e) {
                if (!s.isClosed()) AppLog.i("web accept " + e);
            }
        }
    }

    // ---- HTTP plumbing ----

    static final class Req {
        String method, path, body = "";
        final Map<String, String> query = new HashMap<>(), headers = new HashMap<>();
        String q(String k, String d) { String v = query.get(k); return v == null || v.isEmpty() ? d : v; }
    }

    static final class HttpError extends Exception {
        final int code;
        HttpError(int code, String msg) { super(msg); this.code = code; }
    }

    private void handle(Socket sock) {
        try (Socket s = sock) {
            s.setSoTimeout(30000);
            Req r = read(s.getInputStream());
            if (r == null) return;
            s.setSoTimeout(0);
            OutputStream out = new BufferedOutputStream(s.getOutputStream(), 65536);
            try {
                route(r, out);
            } catch (HttpError e) {
                json(out, e.code, new JSONObject().put("error", e.getMessage()).toString());
            } catch (JSONException e) {
                json(out, 400, new JSONObject().put("error", "bad json").toString());
            } catch (NumberFormatException e) {
                json(out, 400, new JSONObject().put("error", "bad number").toString());
            } catch (Throwable e) {
                AppLog.i("web " + r.method + " " + r.path + " failed " + e);
                json(out, 500, new JSONObject().put("error", String.valueOf(e.getMessage())).toString());
            }
            out.flush();
        } catch (Exception ignored) {
        } finally {
            clients = Math.max(0, clients - 1);
        }
    }

    private static String line(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') b.write(c);
            if (b.size() > 16384) throw new HttpError(431, "header too long");
        }
        return b.toString("UTF-8");
    }

    private static Req read(InputStream raw) throws Exception {
        InputStream in = new java.io.BufferedInputStream(raw);
        String first = line(in);
        String[] p = first.split(" ");
        if (p.length < 2) return null;
        Req r = new Req();
        r.method = p[0].toUpperCase(Locale.US);
        String target = p[1];
        int qi = target.indexOf('?');
        r.path = URLDecoder.decode(qi < 0 ? target : target.substring(0, qi), "UTF-8");
        if (qi >= 0) for (String kv : target.substring(qi + 1).split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            r.query.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8"), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
        for (String l; !(l = line(in)).isEmpty(); ) {
            int c = l.indexOf(':');
            if (c > 0) r.headers.put(l.substring(0, c).trim().toLowerCase(Locale.US), l.substring(c + 1).trim());
        }
        int len = 0;
        try { len = Integer.parseInt(r.headers.getOrDefault("content-length", "0")); } catch (Exception ignored) {}
        if (len > 0) {
            if (len > 1048576) throw new HttpError(413, "body too large");
            byte[] b = new byte[len];
            int n = 0;
            while (n < len) { int k = in.read(b, n, len - n); if (k < 0) break; n += k; }
            r.body = new String(b, 0, n, "UTF-8");
        }
        return r;
    }

    private static void head(OutputStream o, int code, String type, long len, String extra) throws Exception {
        String h = "HTTP/1.1 " + code + " " + reason(code) + "\r\nContent-Type: " + type + "\r\n"
                + (len >= 0 ? "Content-Length: " + len + "\r\n" : "") + "Cache-Control: no-store\r\nConnection: close\r\n"
                + (extra == null ? "" : extra) + "\r\n";
        o.write(h.getBytes("UTF-8"));
    }

    private static String reason(int c) {
        switch (c) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 409: return "Conflict";
            case 416: return "Range Not Satisfiable";
            default: return c >= 500 ? "Internal Server Error" : "Error";
        }
    }

    private static void send(OutputStream o, int code, String type, byte[] b) throws Exception {
        head(o, code, type, b.length, null);
        o.write(b);
    }

    private static void json(OutputStream o, int code, String body) throws Exception {
        send(o, code, "application/json; charset=utf-8", body.getBytes("UTF-8"));
    }

    private static void ok(OutputStream o, Object body) throws Exception { json(o, 200, String.valueOf(body)); }

    private static String type(File f) {
        String n = f.getName().toLowerCase(Locale.US);
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".h264") ? "video/h264" : n.endsWith(".ts") ? "video/mp2t" : "application/octet-stream";
    }

    /** Serves a file whole or, with a Range header, as 206; an unsatisfiable range gives 416. */
    private static void file(OutputStream o, Req r, File f, String disposition) throws Exception {
        if (f == null || !f.isFile()) throw new HttpError(404, "not found");
        long len = f.length(), from = 0, to = len - 1;
        String extra = "Accept-Ranges: bytes\r\n" + (disposition == null ? "" : "Content-Disposition: " + disposition + "\r\n");
        String range = r.headers.get("range");
        int code = 200;
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] se = range.substring(6).trim().split("-", 2);
            try {
                if (se[0].isEmpty()) from = Math.max(0, len - Long.parseLong(se[1].trim()));
                else {
                    from = Long.parseLong(se[0].trim());
                    if (se.length > 1 && !se[1].trim().isEmpty()) to = Math.min(len - 1, Long.parseLong(se[1].trim()));
                }
            } catch (NumberFormatException e) { from = 0; to = len - 1; range = null; }
            if (range != null) {
                if (from >= len || from > to) { head(o, 416, "text/plain", 0, "Content-Range: bytes */" + len + "\r\n"); return; }
                code = 206;
                extra += "Content-Range: bytes " + from + "-" + to + "/" + len + "\r\n";
            }
        }
        head(o, code, type(f), to - from + 1, extra);
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(from);
            byte[] b = new byte[65536];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(b, 0, (int) Math.min(b.length, left));
                if (n < 0) break;
                o.write(b, 0, n);
                left -= n;
            }
        }
    }

    private String token(Req r) {
        String h = r.headers.get("authorization");
        if (h != null && h.regionMatches(true, 0, "Bearer ", 0, 7)) return h.substring(7).trim();
        return r.query.get("token");
    }

    // ---- routes ----

    private void route(Req r, OutputStream o) throws Exception {
        String m = r.method, p = r.path;
        if (p.equals("/") && m.equals("GET")) {
            try (InputStream in = ctx.getAssets().open("web/index.html")) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                send(o, 200, "text/html; charset=utf-8", b.toByteArray());
            }
            return;
        }
        if (!p.startsWith("/api/")) throw new HttpError(404, "not found");
        if (!auth.check(token(r))) throw new HttpError(401, "unauthorized");
        if (!p.startsWith("/api/v1/")) throw new HttpError(404, "not found");
        String[] s = p.substring(8).split("/");
        switch (s[0]) {
            case "status":
                if (m.equals("GET") && s.length == 1) { ok(o, status()); return; }
                break;
            case "logs":
                if (m.equals("GET") && s.length == 1) { send(o, 200, "text/plain; charset=utf-8", AppLog.dump().getBytes("UTF-8")); return; }
                break;
            case "recordings":
                if (recordings(r, s, o)) return;
                break;
            case "live.ts":
                if (m.equals("GET") && s.length == 1) { live(o); return; }
                break;
            case "snapshots":
                if (snapshots(r, s, o)) return;
                break;
            case "events":
                if (events(r, s, o, DetectionEngine.get(ctx))) return;
                break;
            case "detection":
                if (detection(r, s, o, DetectionEngine.get(ctx))) return;
                break;
            case "telegram":
                if (telegram(r, s, o, DetectionEngine.get(ctx))) return;
                break;
            case "storage":
                if (storage(r, s, o)) return;
                break;
            case "rtsp":
                if (rtsp(r, s, o)) return;
                break;
            case "cameras":
                if (cameras(r, s, o)) return;
                break;
            case "diagnostics":
                if (m.equals("POST") && s.length == 2 && s[1].equals("quad-probe")) {
                    long ms = Math.max(500, Math.min(30000, Long.parseLong(r.q("ms", "3000"))));
                    ok(o, QuadSurfaceProbe.run(dvr, ms).json());
                    return;
                }
                break;
            case "trips":
                if (m.equals("GET") && s.length == 1) { ok(o, TripLog.get(ctx).trips()); return; }
                break;
        }
        throw new HttpError(404, "not found");
    }

    private JSONObject status() throws Exception {
        JSONObject web = new JSONObject().put("running", running()).put("bindIp", bindIp).put("port", port).put("clients", clients).put("url", NetInfo.displayUrl(bindIp, port));
        return new JSONObject().put("dvr", String.valueOf(dvr.state())).put("web", web)
                .put("engine", new JSONObject(DirectCaptureSessionManager.get(ctx, dvr).statusJson()))
                .put("detection", DetectionEngine.get(ctx).statusJson())
                .put("rtsp", new JSONObject(RtspServer.get(ctx, dvr).statusJson()))
                .put("storage", media.storageJson(idx));
    }

    private RecordingIndex.Rec rec(String id) throws HttpError {
        RecordingIndex.Rec rec = idx.byId(id);
        if (rec == null) { idx.scan(); rec = idx.byId(id); }
        if (rec == null) throw new HttpError(404, "recording not found");
        return rec;
    }

    private boolean recordings(Req r, String[] s, OutputStream o) throws Exception {
        String m = r.method;
        if (s.length == 1 && m.equals("GET")) {
            idx.scan();
            JSONArray a = new JSONArray();
            for (RecordingIndex.Rec rec : idx.all()) {
                if ("verschwunden".equals(rec.status)) continue;
                String u = "/api/v1/recordings/" + rec.id;
                a.put(new JSONObject().put("id", rec.id).put("name", rec.name).put("status", rec.status)
                        .put("sizeBytes", new File(rec.path).length()).put("startedAt", rec.mtime).put("durationMs", rec.durationMs)
                        .put("codec", rec.codec).put("resolution", rec.res).put("audio", rec.audio)
                        .put("protected", media.isRecordingProtected(rec.id))
                        .put("videoUrl", u + "/video").put("thumbnailUrl", u + "/thumbnail"));
            }
            ok(o, a);
            return true;
        }
        if (s.length != 3) return false;
        if (m.equals("POST") && s[2].equals("protect")) {
            rec(s[1]);
            boolean v = new JSONObject(r.body.isEmpty() ? "{}" : r.body).optBoolean("protected", true);
            media.setRecordingProtected(s[1], v);
            ok(o, new JSONObject().put("id", s[1]).put("protected", v));
            return true;
        }
        if (!m.equals("GET")) return false;
        switch (s[2]) {
            case "video": {
                RecordingIndex.Rec rec = rec(s[1]);
                File f;
                try { f = cache.playable(rec); } catch (RecordingPlaybackCache.PrepException e) { throw new HttpError(500, e.code); }
                file(o, r, f, null);
                return true;
            }
            case "thumbnail": {
                File f = media.recordingThumbnail(rec(s[1]));
                if (f == null) throw new HttpError(404, "no thumbnail");
                file(o, r, f, null);
                return true;
            }
            case "analyze":
                ok(o, TsAnalyzer.analyze(new File(rec(s[1]).path), Long.MAX_VALUE).json());
                return true;
        }
        return false;
    }

    /**
     * Tails the newest OEM recording: PAT and video-only PMT first, then the video packets from
     * about 2 MB before its end; when a newer file appears, a discontinuity packet and that file
     * follow. Runs until the client goes away or the server stops.
     */
    private void live(OutputStream o) throws Exception {
        File f = idx.latestTempOrMain();
        if (f == null) throw new HttpError(404, "no live recording");
        VideoOnlyTsFilter filter = new VideoOnlyTsFilter();
        head(o, 200, "video/mp2t", -1, null);
        byte[] pkt = new byte[188];
        while (running()) {
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                for (long n = 0; n < 20000 && !filter.ready() && in.read(pkt) == 188; n++) filter.learn(pkt);
                byte[] pat = filter.patPacket(), pmt = filter.pmtPacket();
                if (pat != null) o.write(pat);
                if (pmt != null) o.write(pmt);
                long len = in.length();
                in.seek(Math.max(0, (len - 2000000) / 188 * 188));
                File next = null;
                while (running() && next == null) {
                    if (in.read(pkt) == 188) {
                        byte[] out = filter.filter(pkt);
                        if (out != null) o.write(out);
                        continue;
                    }
                    o.flush();
                    Thread.sleep(200);
                    File latest = idx.latestTempOrMain();
                    if (latest != null && !latest.equals(f) && in.getFilePointer() >= in.length()) next = latest;
                    else in.seek(in.getFilePointer() / 188 * 188);
                }
                if (next == null) return;
                byte[] d = filter.discontinuityPacket();
                if (d != null) o.write(d);
                f = next;
            }
        }
    }

    private boolean snapshots(Req r, String[] s, OutputStream o) throws Exception {
        String m = r.method;
        if (s.length == 1) {
            if (m.equals("GET")) { ok(o, media.snapshotsJson()); return true; }
            if (m.equals("POST")) {
                String path = DirectCaptureSessionManager.get(ctx, dvr).snapshot(4000);
                File f = path == null || path.equals("-") ? null : new File(path);
                if (f == null || !f.isFile()) throw new HttpError(500, "snapshot failed");
                ok(o, media.snapshotObj(f));
                return true;
            }
            return false;
        }
        String id = s[1];
        if (s.length == 2) {
            if (m.equals("PATCH")) {
                boolean fav = new JSONObject(r.body.isEmpty() ? "{}" : r.body).optBoolean("favorite", false);
                File f = media.snapshotFile(id);
                if (f == null || !f.isFile()) throw new HttpError(404, "not found");
                media.setSnapshotFavorite(id, fav);
                ok(o, media.snapshotObj(f));
                return true;
            }
            if (m.equals("DELETE")) {
                if (!media.deleteSnapshot(id)) throw new HttpError(404, "not found");
                ok(o, new JSONObject().put("deleted", id));
                return true;
            }
            return false;
        }
        if (s.length != 3 || !m.equals("GET")) return false;
        switch (s[2]) {
            case "image": file(o, r, media.snapshotFile(id), null); return true;
            case "thumbnail": file(o, r, media.thumbForSnapshot(id), null); return true;
            case "download": file(o, r, media.snapshotFile(id), "attachment; filename=\"" + id.replace("\"", "") + "\""); return true;
        }
        return false;
    }

    private boolean events(Req r, String[] s, OutputStream o, DetectionEngine de) throws Exception {
        String m = r.method;
        if (s.length == 1) {
            if (m.equals("GET")) { ok(o, media.eventsJson(r.query)); return true; }
            if (m.equals("POST")) {
                String cam = new JSONObject(r.body.isEmpty() ? "{}" : r.body).optString("camera", "");
                ok(o, media.createEvent(cam));
                return true;
            }
            return false;
        }
        String id = s[1];
        if (s.length == 2) {
            if (id.equals("stats") && m.equals("GET")) { ok(o, media.eventsStatsJson()); return true; }
            if (id.equals("bulk") && m.equals("POST")) { ok(o, media.bulkEvents(r.body, r.q("action", ""))); return true; }
            JSONObject e = media.eventById(id);
            if (m.equals("GET")) {
                if (e == null) throw new HttpError(404, "not found");
                ok(o, e);
                return true;
            }
            if (m.equals("PATCH")) {
                new JSONObject(r.body.isEmpty() ? "{}" : r.body);
                if (e == null || !media.patchEvent(id, r.body)) throw new HttpError(404, "not found");
                ok(o, media.eventById(id));
                return true;
            }
            if (m.equals("DELETE")) {
                if (e == null) throw new HttpError(404, "not found");
                if (e.optBoolean("protected", false)) throw new HttpError(409, "protected");
                media.deleteEvent(id);
                ok(o, new JSONObject().put("deleted", id));
                return true;
            }
            return false;
        }
        if (s.length != 3) return false;
        if (s[2].equals("protect") && m.equals("POST")) {
            boolean v = new JSONObject(r.body.isEmpty() ? "{}" : r.body).optBoolean("protected", true);
            if (media.eventById(id) == null || !media.protectEvent(id, v)) throw new HttpError(404, "not found");
            ok(o, media.eventById(id));
            return true;
        }
        if (s[2].equals("clip") && m.equals("GET")) {
            File f = de.eventClipMp4(id);
            if (f == null || !f.isFile() || f.length() == 0) f = de.eventClipFile(id);
            file(o, r, f, null);
            return true;
        }
        return false;
    }

    private boolean detection(Req r, String[] s, OutputStream o, DetectionEngine de) throws Exception {
        String m = r.method;
        DetectionConfig cfg = de.config();
        if (s.length == 1) {
            if (!m.equals("GET")) return false;
            ok(o, de.statusJson());
            return true;
        }
        String sub = s[1];
        if (s.length == 2 && m.equals("GET")) {
            switch (sub) {
                case "settings": ok(o, cfg.json()); return true;
                case "benchmark": ok(o, de.lastBenchmarkJson()); return true;
                case "model": ok(o, de.modelInfoJson()); return true;
                case "privacy": ok(o, DetectionPrivacyReport.json()); return true;
                case "diagnostics": ok(o, DetectionDiagnostics.json(ctx, media, idx)); return true;
                case "profiles": ok(o, DetectionProfiles.list()); return true;
                case "zones": ok(o, de.zones().list()); return true;
            }
            return false;
        }
        if (s.length == 2 && m.equals("PATCH") && sub.equals("settings")) {
            cfg.patch(r.body);
            de.saveConfig();
            ok(o, cfg.json());
            return true;
        }
        if (s.length == 2 && m.equals("POST")) {
            switch (sub) {
                case "start": cfg.enabled = true; cfg.objectDetectionEnabled = true; de.start(); de.saveConfig(); break;
                case "stop": cfg.enabled = false; de.stop(); de.saveConfig(); break;
                case "pause": de.pause(); break;
                case "resume": de.resume(); break;
                case "snooze": de.snooze(Long.parseLong(r.q("minutes", "30"))); break;
                case "benchmark": ok(o, de.benchmarkJson()); return true;
                case "zones": ok(o, de.zones().upsert(null, r.body)); return true;
                default: return false;
            }
            ok(o, de.statusJson());
            return true;
        }
        if (s.length != 3) return false;
        if (sub.equals("profiles") && m.equals("POST")) {
            DetectionProfiles.apply(cfg, s[2]);
            de.start();
            de.saveConfig();
            ok(o, cfg.json());
            return true;
        }
        if (!sub.equals("zones")) return false;
        if (m.equals("PUT")) { ok(o, de.zones().upsert(s[2], r.body)); return true; }
        if (m.equals("DELETE")) {
            if (!de.zones().delete(s[2])) throw new HttpError(404, "not found");
            ok(o, new JSONObject().put("deleted", s[2]));
            return true;
        }
        return false;
    }

    private JSONObject telegramJson(SharedPreferences p) throws Exception {
        String t = p.getString("token", "");
        String masked = t.isEmpty() ? "" : t.length() > 4 ? "****" + t.substring(t.length() - 4) : "****";
        return new JSONObject().put("token", masked).put("chatId", p.getString("chat_id", ""))
                .put("apiUrl", p.getString("api_url", "https://api.telegram.org"));
    }

    private boolean telegram(Req r, String[] s, OutputStream o, DetectionEngine de) throws Exception {
        SharedPreferences p = ctx.getSharedPreferences("telegram", Context.MODE_PRIVATE);
        if (s.length == 1 && r.method.equals("GET")) { ok(o, telegramJson(p)); return true; }
        if (s.length == 1 && r.method.equals("PUT")) {
            JSONObject b = new JSONObject(r.body.isEmpty() ? "{}" : r.body);
            SharedPreferences.Editor e = p.edit();
            if (b.has("token")) e.putString("token", b.getString("token").trim());
            if (b.has("chatId")) e.putString("chat_id", b.getString("chatId").trim());
            if (b.has("apiUrl")) e.putString("api_url", b.getString("apiUrl").trim());
            e.commit();
            ok(o, telegramJson(p));
            return true;
        }
        if (s.length == 2 && s[1].equals("test") && r.method.equals("POST")) {
            String ev = r.query.get("event");
            boolean sent = ev == null || ev.isEmpty() ? de.testTelegram() : de.testVideo(ev);
            ok(o, new JSONObject().put("ok", sent));
            return true;
        }
        return false;
    }

    private boolean storage(Req r, String[] s, OutputStream o) throws Exception {
        if (s.length == 1 && r.method.equals("GET")) { ok(o, media.storageJson(idx)); return true; }
        if (s.length != 2 || !r.method.equals("POST")) return false;
        switch (s[1]) {
            case "clear-cache": ok(o, new JSONObject().put("deleted", media.clearPlaybackCache())); return true;
            case "clear-thumbs": ok(o, new JSONObject().put("deleted", media.clearThumbs())); return true;
            case "cleanup": ok(o, media.cleanupEventClips(Long.parseLong(r.q("maxBytes", String.valueOf(512L * 1024L * 1024L))))); return true;
        }
        return false;
    }

    private boolean rtsp(Req r, String[] s, OutputStream o) throws Exception {
        RtspServer rs = RtspServer.get(ctx, dvr);
        if (s.length == 1 && r.method.equals("GET")) {
            String ip = rs.running() ? rs.bindIp : NetInfo.chooseBind("auto", null); CameraDefinition a = CamperDvrEngine.get(ctx, dvr).active;
            ok(o, new JSONObject().put("status", new JSONObject(rs.statusJson())).put("url", "rtsp://" + ip + ":" + rs.port + "/camera/" + (a == null ? "front" : a.slug))
                    .put("user", rs.user()).put("password", rs.passwordForLocalDisplayOnly()));
            return true;
        }
        if (s.length != 2 || !r.method.equals("POST")) return false;
        switch (s[1]) {
            case "start": rs.start(); break;
            case "stop": rs.stop(); break;
            case "rotate": ok(o, new JSONObject().put("password", rs.rotate())); return true;
            default: return false;
        }
        ok(o, rs.statusJson());
        return true;
    }

    private JSONObject camera(CameraConfig c, int ch) throws Exception {
        return new JSONObject().put("channel", ch).put("label", c.label(ch)).put("mirrorH", c.mirrorH(ch)).put("mirrorV", c.mirrorV(ch)).put("rotation", c.rotation(ch));
    }

    private boolean cameras(Req r, String[] s, OutputStream o) throws Exception {
        CameraConfig c = new CameraConfig(ctx);
        if (s.length == 1 && r.method.equals("GET")) {
            JSONArray a = new JSONArray();
            for (int ch = 0; ch < 4; ch++) a.put(camera(c, ch));
            ok(o, a);
            return true;
        }
        if (s.length != 2) return false;
        if (s[1].equals("yield")) {
            if (r.method.equals("POST")) CamYield.hold(Long.parseLong(r.q("ms", "60000")));
            else if (r.method.equals("DELETE")) CamYield.release();
            else return false;
            ok(o, new JSONObject().put("held", CamYield.held()));
            return true;
        }
        if (!r.method.equals("PUT")) return false;
        int ch;
        try { ch = Integer.parseInt(s[1]); } catch (NumberFormatException e) { return false; }
        if (ch < 0 || ch > 3) throw new HttpError(404, "no such channel");
        JSONObject b = new JSONObject(r.body.isEmpty() ? "{}" : r.body);
        if (b.has("label")) c.setLabel(ch, b.getString("label"));
        if (b.has("mirrorH") || b.has("mirrorV") || b.has("rotation")) c.setTransform(ch, b.optBoolean("mirrorH", c.mirrorH(ch)), b.optBoolean("mirrorV", c.mirrorV(ch)), b.optInt("rotation", c.rotation(ch)));
        ok(o, camera(c, ch));
        return true;
    }
}
