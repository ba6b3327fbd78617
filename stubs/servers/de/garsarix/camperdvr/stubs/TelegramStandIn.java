// Stand-in for the Telegram Bot API (a server): loopback HTTP for sendMessage, sendPhoto, sendVideo
// (urlencoded, JSON or multipart); checks the bot token in /bot<token>/<method> and the chat id,
// keeps what it received and answers {"ok":true,...} or {"ok":false,"error_code":...} like the API.
package de.garsarix.camperdvr.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TelegramStandIn {
    /** One accepted request: text is the text or caption; file the uploaded photo/video bytes. */
    public static class Received {
        public final String method, chatId, text, fileName;
        public final byte[] file;
        public final Map<String, String> fields;
        Received(String method, Map<String, String> fields, String fileName, byte[] file) {
            this.method = method; this.fields = fields; this.chatId = fields.get("chat_id");
            this.text = fields.containsKey("text") ? fields.get("text") : fields.get("caption");
            this.fileName = fileName; this.file = file;
        }
    }

    private final String token, chatId;
    private final List<Received> received = new ArrayList<>();
    private final List<Received> awaited = new ArrayList<>();
    private HttpServer server;

    public TelegramStandIn(String token, String chatId) { this.token = token; this.chatId = chatId; }

    public String start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() { if (server != null) server.stop(0); }

    public synchronized List<Received> received() { return new ArrayList<>(received); }

    /** The first received request of that method not yet returned by await; null after the timeout. */
    public synchronized Received await(String method, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (true) {
            for (Received r : received) if (r.method.equals(method) && !awaited.contains(r)) { awaited.add(r); return r; }
            long left = (end - System.nanoTime()) / 1000000L;
            if (left <= 0) return null;
            wait(left);
        }
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        try {
            String[] p = ex.getRequestURI().getPath().split("/");
            // "", "bot<token>", "<method>"
            if (p.length != 3 || !p[1].equals("bot" + token)) { answer(ex, 401, error(401, "Unauthorized")); return; }
            String method = p[2];
            // Any other method gets 404 Not Found here, while the real Bot API serves many more,
            // such as getUpdates or sendDocument.
            if (!method.equals("sendMessage") && !method.equals("sendPhoto") && !method.equals("sendVideo")) { answer(ex, 404, error(404, "Not Found")); return; }
            // Parameters come from the body alone; the real API also reads the URL query string,
            // which this stub ignores.
            byte[] body = readAll(ex.getRequestBody());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> f = new HashMap<>();
            String[] file = {null}; byte[][] data = {null};
            if (type.startsWith("multipart/form-data")) multipart(body, type.substring(type.indexOf("boundary=") + 9), f, file, data);
            else if (type.startsWith("application/json")) { JSONObject j = new JSONObject(new String(body, StandardCharsets.UTF_8)); for (Iterator<String> k = j.keys(); k.hasNext(); ) { String n = k.next(); f.put(n, j.get(n).toString()); } }
            else for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) { int i = kv.indexOf('='); if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8")); }
            if (!chatId.equals(f.get("chat_id"))) { answer(ex, 400, error(400, "Bad Request: chat not found")); return; }
            // No length limit here, unlike the real API, which answers 400 for text over 4096
            // characters or a caption over 1024.
            if (method.equals("sendMessage") && (f.get("text") == null || f.get("text").isEmpty())) { answer(ex, 400, error(400, "Bad Request: message text is empty")); return; }
            String field = method.equals("sendPhoto") ? "photo" : "video";
            // Any part with a filename counts as the upload, whatever its field name, and a photo
            // or video string passes unchecked; the real API wants the photo or video field and
            // resolves strings as a file_id or URL.
            if (!method.equals("sendMessage") && data[0] == null && f.get(field) == null) { answer(ex, 400, error(400, "Bad Request: there is no " + field + " in the request")); return; }
            Received r = new Received(method, f, file[0], data[0]);
            int id;
            synchronized (this) { received.add(r); id = received.size(); notifyAll(); }
            // The result lacks from and the photo or video details that real Message objects
            // carry.
            JSONObject res = new JSONObject().put("message_id", id).put("date", System.currentTimeMillis() / 1000).put("chat", new JSONObject().put("id", chatId));
            if (r.text != null) res.put(method.equals("sendMessage") ? "text" : "caption", r.text);
            answer(ex, 200, new JSONObject().put("ok", true).put("result", res).toString());
        } catch (Exception e) {
            answer(ex, 400, error(400, "Bad Request: " + e));
        }
    }

    private static String error(int code, String d) {
        try { return new JSONObject().put("ok", false).put("error_code", code).put("description", d).toString(); } catch (Exception e) { return "{}"; }
    }

    private static void answer(HttpExchange ex, int code, String json) throws java.io.IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[65536]; int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n);
        return o.toByteArray();
    }

    /** Splits at "--boundary"; a part with a filename is the file, the others are fields. */
    private static void multipart(byte[] body, String boundary, Map<String, String> f, String[] file, byte[][] data) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, sep, 0);
        while (at >= 0) {
            int start = at + sep.length + 2, next = indexOf(body, sep, start);
            if (next < 0) break;
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String h = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] v = java.util.Arrays.copyOfRange(body, head + 4, next - 2);
            String name = attr(h, "name"), fn = attr(h, "filename");
            if (fn != null) { file[0] = fn; data[0] = v; } else if (name != null) f.put(name, new String(v, StandardCharsets.UTF_8));
            at = next;
        }
    }

    private static String attr(String h, String key) {
        int i = h.indexOf(" " + key + "=\"");
        if (i < 0) i = h.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int s = i + key.length() + 3;
        return h.substring(s, h.indexOf('"', s));
    }

    private static int indexOf(byte[] a, byte[] n, int from) {
        outer: for (int i = Math.max(0, from); i <= a.length - n.length; i++) { for (int j = 0; j < n.length; j++) if (a[i + j] != n[j]) continue outer; return i; }
        return -1;
    }
}
