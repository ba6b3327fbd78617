/*
 * Serves H.264 camera video over RTSP, with RTP interleaved on the same TCP connection. One accept
 * thread starts a thread per connection, and that thread reads requests line by line and answers
 * each one. Every request must pass Basic authentication against the user and password kept in
 * shared preferences, and repeated failures lock out the client IP. DESCRIBE picks the camera and
 * starts capture, SETUP gives a session id, and PLAY registers a Session as a frame consumer and
 * starts its writer thread. Replies and RTP writes both lock the socket so their bytes never mix.
 * When a connection ends, its session is unregistered and capture it started is stopped.
 */
package de.garsarix.camperdvr.stream;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.common.CameraDefinition;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.web.NetInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/** Tiny RTSP/1.0 + RTP/AVP/TCP server for H.264 only. */
public final class RtspServer {
    private final Context ctx;
    private final DvrServiceConnector dvr;
    private final SharedPreferences prefs;
    private ServerSocket serverSocket;
    private Thread listenThread;
    /**
     * Status fields that other threads can read. lastError holds the latest start or client
     * failure.
     */
    public volatile String bindIp = "-", lastError = "-";
    /**
     * clients goes up on each accept and down when a handler ends, never below zero.
     */
    public volatile int port = 18554, clients = 0;
    /**
     * Keyed by client IP: index 0 counts consecutive failures and index 1 is the lockout end time
     * in epoch milliseconds.
     */
    private final ConcurrentHashMap<String, long[]> authFails = new ConcurrentHashMap<>();
    private static RtspServer instance;

    private RtspServer(Context c, DvrServiceConnector d) {
        ctx = c;
        dvr = d;
        prefs = c.getSharedPreferences("rtsp", Context.MODE_PRIVATE);
        ensureCreds();
    }

    /**
     * Later calls return the first instance and ignore their arguments. It keeps the application
     * context so the long-lived object holds no shorter-lived one.
     */
    public static synchronized RtspServer get(Context c, DvrServiceConnector d) {
        if (instance == null) instance = new RtspServer(c.getApplicationContext(), d);
        return instance;
    }

    /**
     * Does nothing while the listening socket is open.
     */
    public synchronized void start() {
        if (running())
            return;
        try {
            bindIp = NetInfo.chooseBind("auto", null);
            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName(bindIp), port));
            listenThread = new Thread(this::loop, "rtsp-server");
            listenThread.start();
            AppLog.i("rtsp server bound " + bindIp + ":" + port);
        } catch (Exception e) {
            lastError = e.toString();
            AppLog.i("rtsp start failed " + e);
            stop();   // an unbound socket would count as running and block the next start
        }
    }

    /**
     * Replaces a missing, empty or placeholder password with a random one and sets the default
     * user if none is stored.
     */
    private void ensureCreds() {
        String pass = prefs.getString("pass", null);
        if (pass == null || pass.isEmpty() || "CHANGE_ME".equals(pass))
            prefs.edit().putString("pass", random()).apply();
        if (!prefs.contains("user"))
            prefs.edit().putString("user", "camper").apply();
    }

    /**
     * 12 random bytes give 16 Base64 characters, and '/' is replaced so the password has no slash.
     */
    private String random() {
        byte[] b = new byte[12];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.NO_WRAP).replace('/', 'x');
    }

    public String passwordForLocalDisplayOnly() {
        ensureCreds();
        return prefs.getString("pass", "");
    }

    /**
     * auth reads the password from preferences on every request, so the new one applies to the
     * next request, including those on connections already open.
     */
    public String rotate() {
        String p = random();
        prefs.edit().putString("pass", p).apply();
        return p;
    }

    public boolean running() {
        ServerSocket socket = serverSocket;
        return socket != null && !socket.isClosed();
    }

    /**
     * Closing the socket makes the blocked accept throw; loop then sees running() false and ends
     * without logging. Client connections already open are left running.
     */
    public synchronized void stop() {
        try {
            ServerSocket socket = serverSocket;
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
        serverSocket = null;
    }

    public String user() {
        return prefs.getString("user", "camper");
    }

    private void loop() {
        while (running()) {
            try {
                Socket s = serverSocket.accept();
                clients++;
                new Thread(() -> handle(s), "rtsp-client").start();
            } catch (Exception e) {
                if (running())
                    AppLog.i("rtsp accept " + e);
            }
        }
    }

    /**
     * Matches the last path segment, lowercased, against "quad", a camera slug or a channel
     * number: "/live/2" selects channel 2, "/camera/Front" the slug "front". Returns null when
     * nothing matches.
     */
    private CameraDefinition camera(String path) {
        String p = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.US);
        if ("quad".equals(p)) return CameraDefinition.QUAD;
        for (CameraDefinition c : CameraDefinition.LIVE)
            if (c.slug.equals(p) || ("" + c.channel).equals(p)) return c;
        return null;
    }

    private void handle(Socket sock) {
        Session s = new Session(sock);
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(sock.getInputStream()));
            // Each pass reads one request line and its headers. A request line with fewer than two
            // space-separated parts ends the connection.
            for (String line; (line = r.readLine()) != null; ) {
                if (line.length() == 0) continue;
                String[] parts = line.split(" ");
                if (parts.length < 2) break;
                String method = parts[0], path = parts[1];
                try {
                    // Reduces an absolute rtsp URL to its path; if parsing fails the raw value is
                    // kept.
                    path = new URI(path).getPath();
                } catch (Exception ignored) {
                }
                Map<String, String> h = new HashMap<>();
                // Header names are lowercased and the value after the first colon is trimmed; a
                // blank line ends the headers.
                for (String l; (l = r.readLine()) != null && l.length() > 0; ) {
                    int c = l.indexOf(':');
                    if (c > 0) h.put(l.substring(0, c).toLowerCase(Locale.US), l.substring(c + 1).trim());
                }
                // A missing CSeq is answered as 1.
                String cseq = h.getOrDefault("cseq", "1");
                // Every method, OPTIONS included, needs credentials; a failure gets a 401 and the
                // connection keeps reading.
                if (!auth(sock.getInetAddress().getHostAddress(), h.get("authorization"))) {
                    unauth(sock, cseq);
                    continue;
                }
                String body = "";
                String headers = "";
                String status = "200 OK";
                if (method.equals("OPTIONS"))
                    headers = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER\r\n";
                else if (method.equals("DESCRIBE")) {
                    CameraDefinition c = camera(path);
                    if (c == null) status = "404 Not Found";
                    else if (!DirectCaptureSessionManager.get(ctx, dvr).startRtsp(c)) status = "409 Conflict";
                    else {
                        s.started = true;
                        s.cam = c;
                        // The SDP embeds the SPS and PPS, so it first waits briefly for them.
                        waitConfig();
                        body = sdp(c);
                        headers = "Content-Type: application/sdp\r\nContent-Base: rtsp://" + bindIp + ":" + port + "/camera/" + c.slug + "/\r\n";
                    }
                } else if (method.equals("SETUP")) {
                    // The session id is the hex of nanoTime. The transport is always interleaved
                    // channels 0-1, whatever the client asked for.
                    s.session = Long.toHexString(System.nanoTime());
                    headers = "Session: " + s.session + "\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n";
                } else if (method.equals("PLAY")) {
                    // Without a prior DESCRIBE, cam stays null, so onFrame passes frames from
                    // every channel and RTP-Info names the front camera.
                    s.play();
                    headers = "Session: " + s.session + "\r\nRTP-Info: url=rtsp://" + bindIp + ":" + port + "/camera/" + (s.cam == null ? "front" : s.cam.slug) + "/trackID=0\r\n";
                } else if (method.equals("TEARDOWN")) {
                    // TEARDOWN replies first and then leaves the loop, so finally closes the
                    // session and socket.
                    reply(sock, cseq, "200 OK", "Session: " + s.session + "\r\n", "");
                    break;
                } else if (method.equals("GET_PARAMETER"))
                    headers = "Session: " + s.session + "\r\n";
                else status = "501 Not Implemented";
                reply(sock, cseq, status, headers, body);
            }
        } catch (Exception e) {
            lastError = e.toString();
            AppLog.i("rtsp client error " + e);
        } finally {
            s.close();
            clients = Math.max(0, clients - 1);
            try {
                sock.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Five failures lock an IP until f[1], and during the lockout even correct credentials are
     * refused. Each failure, wrong or undecodable, extends the lockout to five minutes. After it
     * expires a correct login resets both values, while a wrong one makes six and starts a new
     * window. A missing or non-Basic header is refused without counting.
     */
    private boolean auth(String ip, String h) {
        long[] f = authFails.computeIfAbsent(ip, k -> new long[]{0, 0});
        if (f[0] >= 5 && System.currentTimeMillis() < f[1]) return false;
        if (h == null || !h.toLowerCase(Locale.US).startsWith("basic ")) return false;
        try {
            boolean ok = new String(Base64.decode(h.substring(6).trim(), Base64.DEFAULT)).equals(user() + ":" + passwordForLocalDisplayOnly());
            if (ok) f[0] = f[1] = 0;
            else {
                f[0]++;
                f[1] = System.currentTimeMillis() + 300000L;
            }
            return ok;
        } catch (Exception e) {
            f[0]++;
            f[1] = System.currentTimeMillis() + 300000L;
            return false;
        }
    }

    private void unauth(Socket s, String cseq) throws IOException {
        reply(s, cseq, "401 Unauthorized", "WWW-Authenticate: Basic realm=\"Camper DVR RTSP\"\r\n", "");
    }

    /**
     * Content-Length is the UTF-8 byte count of the body. Locking the socket keeps this reply from
     * splitting an RTP packet written by the session's writer thread.
     */
    private void reply(Socket s, String cseq, String status, String extra, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8"),
                h = ("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + extra + "Content-Length: " + b.length + "\r\n\r\n").getBytes("UTF-8");
        synchronized (s) {
            OutputStream o = s.getOutputStream();
            o.write(h);
            if (b.length > 0) o.write(b);
            o.flush();
        }
    }

    /**
     * Polls every 50 ms for up to 2.5 s, then returns even if a parameter set is still missing.
     */
    private void waitConfig() {
        long d = System.currentTimeMillis() + 2500L;
        while (System.currentTimeMillis() < d && (EncodedFrameDistributor.get().sps == null || EncodedFrameDistributor.get().pps == null))
            try {
                Thread.sleep(50);
            } catch (Exception ignored) {
            }
    }

    /**
     * Payload type 96 and the 90 kHz clock match the packetizer, and packetization-mode=1 allows
     * its FU-A fragments.
     */
    private String sdp(CameraDefinition c) {
        EncodedFrameDistributor d = EncodedFrameDistributor.get();
        String sp = H264NalParser.b64(d.sps), pp = H264NalParser.b64(d.pps), pl = H264NalParser.profileLevelId(d.sps);
        return "v=0\r\no=- 0 0 IN IP4 " + bindIp + "\r\ns=Camper DVR " + c.name + "\r\nt=0 0\r\na=control:*\r\nm=video 0 RTP/AVP 96\r\nc=IN IP4 0.0.0.0\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1;profile-level-id=" + pl + ";sprop-parameter-sets=" + sp + "," + pp + "\r\na=control:trackID=0\r\n";
    }

    public String statusJson() {
        DirectCaptureSessionManager m = DirectCaptureSessionManager.get(ctx, dvr);
        CameraDefinition a = m.active;
        // Resolution, fps and bitrate are fixed literals here, not read from the encoder.
        return "{\"serverRunning\":" + running() + ",\"bindAddress\":\"" + bindIp + "\",\"rtspPort\":" + port + ",\"activeCamera\":" + (a == null ? "null" : "\"" + a.slug + "\"") + ",\"channel\":" + (a == null ? -1 : a.channel) + ",\"encoder\":\"" + m.controller().encoderName + "\",\"resolution\":\"1280x720\",\"fps\":15,\"bitrate\":2000000,\"clients\":" + clients + ",\"audio\":false}";
    }

    private final class Session implements EncodedFrameConsumer {
        final Socket sock;
        /**
         * Holds up to 300 frames between the distributor's calls to onFrame and the writer thread.
         */
        final ArrayBlockingQueue<EncodedFrame> q = new ArrayBlockingQueue<>(300);
        final RtpH264Packetizer p = new RtpH264Packetizer();
        String session = "0";
        CameraDefinition cam;
        /**
         * sentKey is false until a key frame is queued, so a client never starts mid-GOP.
         */
        volatile boolean open = true, started = false, sentKey = false;
        Thread writer;

        Session(Socket s) {
            sock = s;
        }

        /**
         * Unregisters from the distributor before stopping capture, and stops capture only if this
         * session's DESCRIBE started it.
         */
        void close() {
            open = false;
            if (writer != null) writer.interrupt();
            EncodedFrameDistributor.get().remove(this);
            if (started) DirectCaptureSessionManager.get(ctx, dvr).stopRtsp();
            try {
                sock.close();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onFrame(EncodedFrame f) {
            // Codec-config frames are skipped because the packetizer sends SPS and PPS ahead of
            // each key frame. With a camera chosen, other channels are skipped.
            if (!open || f.codecConfig || cam != null && f.channel != cam.channel) return;
            if (!sentKey) {
                if (!f.keyFrame) return;
                sentKey = true;
            }
            // When the queue is full, the whole backlog is dropped. A key frame restarts the
            // queue; any other frame is dropped too, and later frames wait for the next key frame.
            if (!q.offer(f)) {
                q.clear();
                sentKey = false;
                if (f.keyFrame) {
                    sentKey = true;
                    q.offer(f);
                }
            }
        }

        /**
         * Registers before the writer starts; frames that arrive in between simply wait in the
         * queue.
         */
        void play() {
            EncodedFrameDistributor.get().add(this);
            writer = new Thread(this::writeLoop, "rtsp-rtp");
            writer.start();
        }

        void writeLoop() {
            try {
                OutputStream o = sock.getOutputStream();
                // take() blocks until close() interrupts it. Closing the socket makes the next
                // write throw, and that throw ends the loop.
                while (open) {
                    EncodedFrame f = q.take();
                    p.sendFrame(f, EncodedFrameDistributor.get().sps, EncodedFrameDistributor.get().pps, pkt -> {
                        synchronized (sock) {
                            // Interleaved framing: '$', channel 0, a 16-bit big-endian length,
                            // then the packet. At most 1212 bytes, it always fits the length
                            // field.
                            o.write('$');
                            o.write(0);
                            o.write((pkt.length >> 8) & 255);
                            o.write(pkt.length & 255);
                            o.write(pkt);
                            o.flush();
                        }
                    });
                }
            } catch (Exception ignored) {
                open = false;
            }
        }
    }
}
