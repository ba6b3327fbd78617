/*
 * Serves a small HTTP/1.1 API over plain sockets. start binds the port and launches loop, which
 * hands each accepted socket to its own thread. handle reads the request line, the headers and a
 * Content-Length body, and route dispatches by path to the static-file, status or WebRTC callbacks
 * given to the constructor. Every connection answers exactly one request, and send always writes
 * Connection: close. The token is shared mutable state read on every request outside /app/, so
 * setToken applies from the next request on.
 */
package de.garsarix.camperdvr.bridge;

import de.garsarix.camperdvr.common.AppLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP/1.1-Server der Kamera-Bridge (Name historisch, Transport ist WebRTC):
 * Status, WebRTC-Signalisierung und die Webapp unter /app/. Ein Thread je
 * Verbindung, eine Anfrage je Verbindung. Token per ?token= oder Bearer,
 * ausgenommen /app/.
 */
public class MjpegHttpServer {
    /**
     * Callbacks behind /webrtc. create returns an id that route wraps as {"id":...}. offer returns
     * the body sent back as application/sdp. state and status return complete JSON strings that
     * are sent unchanged.
     */
    public interface WebRtc {
        String create(String cameraSlug);
        String offer(String sessionId, String sdpOffer) throws Exception;
        String state(String sessionId);
        void close(String sessionId);
        String status();
    }
    /**
     * Receives the path below /app/, or index.html when that path is empty; null means absent and
     * becomes 404.
     */
    public interface StaticFiles { byte[] get(String path); }
    public interface Status { String json(); }

    private final int port;
    /**
     * Volatile so a setToken from another thread is seen by client threads; while null, authorized
     * rejects every request.
     */
    private volatile String token;
    private final Status status;
    private final WebRtc webrtc;
    private final StaticFiles files;
    /**
     * Null or closed means not running; loop keeps its own reference, so closing the socket is
     * what ends it.
     */
    private volatile ServerSocket server;

    public MjpegHttpServer(int port, String token, Status statusJson, WebRtc webrtc, StaticFiles files) {
        this.port = port;
        this.token = token;
        this.status = statusJson;
        this.webrtc = webrtc;
        this.files = files;
    }

    /** Bindet an alle Schnittstellen (auch Loopback für den Heartbeat). */
    public synchronized void start() throws IOException {
        // A second start while the socket is open does nothing.
        if (running()) return;
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(port));
        // Assigned before the thread starts, because loop reads this field once on entry.
        server = s;
        new Thread(this::loop, "bridge-http").start();
        AppLog.i("bridge http auf Port " + port);
    }

    public synchronized void stop() {
        ServerSocket s = server;
        // Cleared before closing so running() and a later start see the server as stopped right
        // away.
        server = null;
        try { if (s != null) s.close(); } catch (Exception ignored) {}
    }

    public boolean running() {
        ServerSocket s = server;
        return s != null && !s.isClosed();
    }

    public int port() { return port; }

    public void setToken(String token) { this.token = token; }

    private void loop() {
        ServerSocket s = server;
        while (s != null && !s.isClosed()) {
            try {
                Socket c = s.accept();
                // An accept that returns after stop closed the socket gets dropped unanswered.
                if (s.isClosed()) { c.close(); break; }   // nach stop() nichts mehr beantworten
                new Thread(() -> handle(c), "bridge-client").start();
            } catch (Exception e) {
                if (!s.isClosed()) AppLog.i("bridge accept " + e);
            }
        }
    }

    private void handle(Socket c) {
        try (Socket sock = c) {
            // 30 s read timeout: a silent client makes a read throw, the catch below logs it and
            // the thread ends.
            sock.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            String line = readLine(in);
            if (line == null) return;
            // "POST /webrtc/abc/offer?token=x HTTP/1.1" splits into method, target and version;
            // only the first two are used.
            String[] rl = line.split(" ");
            if (rl.length < 2) { send(out, 400, "text/plain", bytes("bad request")); return; }
            String method = rl[0].toUpperCase(Locale.US);
            Map<String, String> h = new HashMap<>();
            String l;
            // Reads headers until a blank line or end of stream. Names are lowercased, lines
            // without ':' are skipped, and a repeated header keeps its last value.
            while ((l = readLine(in)) != null && !l.isEmpty()) {
                int k = l.indexOf(':');
                if (k > 0) h.put(l.substring(0, k).trim().toLowerCase(Locale.US), l.substring(k + 1).trim());
            }
            byte[] body = new byte[0];
            String cl = h.get("content-length");
            if (cl != null) {
                // A value that is not a number throws, so the connection closes without a reply.
                int n = Integer.parseInt(cl);
                body = new byte[n];
                // Loops because read may return fewer bytes than asked for; an early end of stream
                // leaves the rest of body as zeros.
                int r = 0, k;
                while (r < n && (k = in.read(body, r, n - r)) > 0) r += k;
            }
            String target = rl[1];
            // Splits at the first '?': "/status?token=x" gives path "/status" and query "token=x".
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> query = query(q < 0 ? "" : target.substring(q + 1));
            route(out, method, path, query, h, body);
        } catch (Exception e) {
            AppLog.i("bridge client " + e);
        }
    }

    private void route(OutputStream out, String method, String path, Map<String, String> query,
                       Map<String, String> h, byte[] body) throws IOException {
        // /app/ is served without the token check; a name containing ".." anywhere gives 404, and
        // every file goes out as text/html.
        if (path.startsWith("/app/")) {
            String f = path.substring(5);
            if (f.isEmpty()) f = "index.html";
            byte[] b = f.contains("..") ? null : files.get(f);
            if (b == null) send(out, 404, "text/plain", bytes("not found"));
            else send(out, 200, "text/html; charset=utf-8", b);
            return;
        }
        if (!authorized(query, h)) { send(out, 401, "application/json", bytes("{\"error\":\"unauthorized\"}")); return; }
        try {
            if (path.equals("/status")) { json(out, status.json()); return; }
            if (path.equals("/webrtc")) {
                // POST /webrtc?cam=x creates a session, and cam is null when absent; any other
                // method returns the overall status.
                if (method.equals("POST")) json(out, "{\"id\":\"" + webrtc.create(query.get("cam")) + "\"}");
                else json(out, webrtc.status());
                return;
            }
            if (path.startsWith("/webrtc/")) {
                // "/webrtc/abc/offer" gives ["abc","offer"]. split drops trailing empties, so
                // "/webrtc/abc/" is treated like "/webrtc/abc".
                String[] p = path.substring(8).split("/");
                String id = p[0];
                if (p.length == 2 && p[1].equals("offer") && method.equals("POST")) {
                    send(out, 200, "application/sdp", bytes(webrtc.offer(id, new String(body, "UTF-8"))));
                } else if (p.length == 1 && method.equals("DELETE")) {
                    webrtc.close(id);
                    json(out, "{\"ok\":true}");
                } else if (p.length == 1) {
                    json(out, webrtc.state(id));
                } else send(out, 404, "text/plain", bytes("not found"));
                return;
            }
            send(out, 404, "text/plain", bytes("not found"));
        } catch (Throwable t) {
            AppLog.i("bridge " + path + " err " + t);
            send(out, 500, "text/plain", bytes(t.getMessage() != null ? t.getMessage() : t.toString()));
        }
    }

    private boolean authorized(Map<String, String> query, Map<String, String> h) {
        String t = token;
        if (t == null) return false;
        String a = h.get("authorization");
        // The Bearer header is checked first and its value trimmed; otherwise ?token= must match
        // exactly.
        if (a != null && a.startsWith("Bearer ") && t.equals(a.substring(7).trim())) return true;
        return t.equals(query.get("token"));
    }

    /**
     * "a=1&b" gives {a:"1", b:""}. URLDecoder turns '+' into a space, pairs that fail to decode
     * are skipped, and duplicates keep the last value.
     */
    private static Map<String, String> query(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            try {
                if (e < 0) m.put(URLDecoder.decode(kv, "UTF-8"), "");
                else m.put(URLDecoder.decode(kv.substring(0, e), "UTF-8"), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
            } catch (Exception ignored) {}
        }
        return m;
    }

    /**
     * Reads one byte at a time until LF, so the body read afterwards starts exactly after the
     * blank line. CRs are dropped, and more than 8192 bytes throws.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') break;
            if (c != '\r') b.write(c);
            if (b.size() > 8192) throw new IOException("line too long");
        }
        // Null only when the stream ended before any byte; an empty line returns "" and ends the
        // header loop.
        if (c < 0 && b.size() == 0) return null;
        return b.toString("UTF-8");
    }

    private static byte[] bytes(String s) throws IOException { return (s == null ? "" : s).getBytes("UTF-8"); }

    private static void json(OutputStream out, String s) throws IOException { send(out, 200, "application/json", bytes(s)); }

    private static void send(OutputStream out, int code, String type, byte[] b) throws IOException {
        // Any code other than 200, 401, 404 and 400 gets the reason phrase of 500.
        String reason = code == 200 ? "OK" : code == 401 ? "Unauthorized" : code == 404 ? "Not Found"
                : code == 400 ? "Bad Request" : "Internal Server Error";
        String hd = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + b.length
                + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
        out.write(hd.getBytes("UTF-8"));
        out.write(b);
        out.flush();
    }
}
