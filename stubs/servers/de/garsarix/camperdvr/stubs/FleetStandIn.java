// Stand-in for the fleet server (a server) that receives the app's heartbeat (Heartbeat.postBlocking):
// a loopback HTTP server taking POST …?t=<token> with a JSON body; keeps the JSON of accepted posts,
// answers 200 {"ok":true}, or 401 for a wrong or missing token.
package de.garsarix.camperdvr.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class FleetStandIn {
    private final String token;
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    public final AtomicInteger rejected = new AtomicInteger();
    private HttpServer server;

    public FleetStandIn(String token) { this.token = token; }

    /** Starts on a free loopback port; returns the heartbeat URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/fleet/heartbeat", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fleet/heartbeat";
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = read(ex.getRequestBody());
        String t = null, q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&"))
            if (kv.startsWith("t=")) t = URLDecoder.decode(kv.substring(2), "UTF-8");
        int rc;
        if (!"POST".equals(ex.getRequestMethod())) rc = 405;
        else if (t == null || !t.equals(token)) { rc = 401; rejected.incrementAndGet(); }
        else { rc = 200; received.add(body); }
        byte[] out = (rc == 200 ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(rc, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    /** The next accepted heartbeat JSON, or null after timeoutMs. */
    public String await(long timeoutMs) throws InterruptedException { return received.poll(timeoutMs, TimeUnit.MILLISECONDS); }

    /** Accepted heartbeats not yet taken by await. */
    public int pending() { return received.size(); }

    public void stop() { if (server != null) server.stop(0); }
}
