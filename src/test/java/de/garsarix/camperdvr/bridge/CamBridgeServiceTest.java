/*
 * Drives `CamBridgeService` end to end over real HTTP on loopback. Control broadcasts go through
 * `BridgeControlReceiver`, which starts or reconfigures the service; the tests then query its
 * status, auth, app page and WebRTC routes. `setUp` clears singletons and picks a free port. The
 * `broadcast` helper builds the service controller once and reruns `startCommand` for each later
 * broadcast. The `http` helper returns the status code and body, or "closed" when the connection
 * fails. `tearDown` destroys whatever service is still live.
 */
package de.garsarix.camperdvr.bridge;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.UUID;

import de.garsarix.camperdvr.Heartbeat;
import de.garsarix.camperdvr.TestSupport;
import de.garsarix.camperdvr.stubs.FleetStandIn;
import de.garsarix.camperdvr.web.Auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CamBridgeServiceTest {
    private Application app;
    private ServiceController<CamBridgeService> svc;
    private int port;

    @Before public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Binding port 0 yields a free ephemeral port. The socket is closed at once so the bridge
        // can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    }

    /**
     * The first test sets `svc` to null after destroying it by hand, so this does not destroy it a
     * second time.
     */
    @After public void tearDown() { if (svc != null) svc.destroy(); }

    /** Sends a control broadcast and runs the service start it causes. */
    private void broadcast(String action, int toPort, String token) {
        Intent b = new Intent(action).putExtra("port", toPort);
        if (token != null) b.putExtra("token", token);
        // The receiver is called directly rather than through `sendBroadcast`, so it runs
        // synchronously. Its `startService` call is only recorded by Robolectric, not executed.
        new BridgeControlReceiver().onReceive(app, b);
        // Pops the recorded start intent. The assertion proves the receiver aimed it at
        // `CamBridgeService`.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CamBridgeService.class.getName(), started.getComponent().getClassName());
        // Only the first broadcast builds and creates the service; later broadcasts rerun
        // `onStartCommand` on that same instance.
        if (svc == null) svc = Robolectric.buildService(CamBridgeService.class, started).create();
        svc.startCommand(0, 1);
    }

    /** Status code and body; "closed" when nothing answers. */
    private String[] http(String method, String path, String bearer, String body) throws Exception {
        // Requests go to the current value of `port`, which the first test reassigns after moving
        // the bridge.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        // A token can reach the bridge either as this Bearer header or as a `token` query
        // parameter; the tests use both.
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
        int rc;
        try {
            // A refused or dropped connection surfaces as an `IOException` from the write or from
            // `getResponseCode`. It maps to "closed" with an empty body.
            if (body != null) { c.setDoOutput(true); c.getOutputStream().write(body.getBytes("UTF-8")); }
            rc = c.getResponseCode();
        } catch (IOException e) { return new String[]{"closed", ""}; }
        // `HttpURLConnection` throws from `getInputStream` on error codes, so the error stream is
        // read for 400 and above. That stream can be null when there is no body, hence the null
        // check below.
        InputStream in = rc < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (in != null) { byte[] buf = new byte[4096]; for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n); }
        return new String[]{"" + rc, o.toString("UTF-8")};
    }

    @Test public void broadcastsStartReconfigureAndStopTheBridge() throws Exception {
        // Starting with token "alt": the query token is accepted and a request with no token gets
        // 401.
        broadcast(BridgeControlReceiver.ACTION_START, port, "alt");
        String[] r = http("GET", "/status?token=alt", null, null);
        assertEquals("200", r[0]);
        assertEquals("camper-webrtc-bridge", new JSONObject(r[1]).getString("app"));
        assertEquals("401", http("GET", "/status", null, null)[0]);

        // Reconfiguring on the same port swaps the token. "neu" now works and "alt" is refused, so
        // the old token is replaced rather than added.
        broadcast(BridgeControlReceiver.ACTION_CONFIG, port, "neu");
        assertEquals("200", http("GET", "/status", "neu", null)[0]);
        assertEquals("401", http("GET", "/status?token=alt", null, null)[0]);

        // Moved to 8555, the port the Heartbeat probes; the old port closes.
        String token = UUID.randomUUID().toString();
        broadcast(BridgeControlReceiver.ACTION_CONFIG, 8555, token);
        // Right after the move, the old port refuses connections, so `http` reports "closed".
        assertEquals("closed", http("GET", "/status", "neu", null)[0]);
        // Points later `http` calls at the new port.
        port = 8555;
        assertEquals("200", http("GET", "/status", token, null)[0]);
        FleetStandIn fleet = new FleetStandIn("hb");
        try {
            // Heartbeat settings are the token, the vehicle and the URL of the `FleetStandIn`
            // receiver. `await` waits up to 10 s for the posted body, and `"bridge"` must be true
            // because the bridge answers on 8555.
            app.getSharedPreferences("heartbeat", 0).edit().putString("hb_token", "hb")
                    .putString("hb_vehicle", "van").putString("hb_url", fleet.start()).commit();
            Heartbeat.postAsync(app);
            String hb = fleet.await(10_000);
            assertTrue(hb, new JSONObject(hb).getBoolean("bridge"));
        } finally { fleet.stop(); }

        // `ACTION_STOP` carries no port or token. The receiver must stop the service and store
        // `autostart` as false.
        new BridgeControlReceiver().onReceive(app, new Intent(BridgeControlReceiver.ACTION_STOP));
        assertEquals(CamBridgeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The default passed here is true, so the assertion only passes if false was actually
        // written.
        assertFalse(app.getSharedPreferences("cam_bridge", 0).getBoolean("autostart", true));
        // Robolectric records `stopService` without destroying anything, so the service is
        // destroyed by hand and `svc` is nulled for `tearDown`.
        svc.destroy(); svc = null;
        // Any result but 200 passes, whether "closed" or an error status.
        assertFalse(http("GET", "/status", token, null)[0].equals("200"));
    }

    @Test public void withoutATokenTheBridgeTakesTheWebUiPassword() throws Exception {
        // With no token extra, the bridge uses the web UI token from `Auth`: the literal "camper"
        // is refused and `Auth.token()` is accepted.
        broadcast(BridgeControlReceiver.ACTION_START, port, null);
        assertEquals("401", http("GET", "/status?token=camper", null, null)[0]);
        assertEquals("200", http("GET", "/status", new Auth(app).token(), null)[0]);
    }

    @Test public void servesTheAppAndAnswersAFailedOfferWith500() throws Exception {
        broadcast(BridgeControlReceiver.ACTION_START, port, "t");
        // `/app/` is fetched with no token. The body must be the browser client page, recognisable
        // by `RTCPeerConnection`; an unknown asset under `/app/` gives 404.
        String[] page = http("GET", "/app/", null, null);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("RTCPeerConnection"));
        assertEquals("404", http("GET", "/app/fehlt.js", null, null)[0]);

        // The WebRTC natives do not load on the JVM: session and offer fail with the UnsatisfiedLinkError.
        for (String[] r : new String[][]{http("POST", "/webrtc?cam=front&token=t", null, ""),
                http("POST", "/webrtc/x/offer", "t", "v=0\r\n")}) {
            // Both requests run while the array is built, before any assertion. The first sends
            // the token in the query with an empty body, the second a Bearer token with a minimal
            // SDP body.
            assertEquals("500", r[0]);
            assertTrue(r[1], r[1].contains("jingle_peerconnection_so"));
        }
        String[] st = http("GET", "/status?token=t", null, null);
        assertEquals("200", st[0]);
        // After both failures the `webrtc` section of the status is an empty object, so no failed
        // session is kept.
        assertEquals("{}", new JSONObject(st[1]).getJSONObject("webrtc").toString());
    }
}
