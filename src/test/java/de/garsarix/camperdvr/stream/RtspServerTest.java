/*
 * Runs RtspServer beside SimpleWebServer on loopback while a background thread publishes synthetic
 * H.264 frames to EncodedFrameDistributor. The main test walks one TCP connection through a
 * session. An unauthenticated OPTIONS gets 401, while Basic credentials read from the server get
 * 200. DESCRIBE's SDP must carry the published parameter sets. SETUP with interleaved transport
 * opens a session, and PLAY sends framed RTP on the same socket. TEARDOWN must end the rtsp-rtp
 * writer thread. The second test shows a failed bind leaves the server stopped, so a later start
 * can bind.
 */
package de.garsarix.camperdvr.stream;

import android.app.Application;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import de.garsarix.camperdvr.TestSupport;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.web.SimpleWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** RTSP, started with the Web-UI, over its own bound address (this machine). */
@RunWith(RobolectricTestRunner.class)
public class RtspServerTest {
    /**
     * Annex B units with 4-byte start codes. DESCRIBE must report the same bytes base64-encoded
     * without those start codes.
     */
    static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0x8C, 0x68}, PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    Application app;
    SimpleWebServer web;
    RtspServer rtsp;
    /**
     * volatile so the encoder thread sees tearDown's stop request.
     */
    volatile boolean publishing = true;
    Thread encoder;

    @Before public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        rtsp = RtspServer.get(app, DvrServiceConnector.get(app));
        rtsp.port = 28554;   // away from the app's 18554, which a parallel run may hold
        web = SimpleWebServer.get(app);
        web.start("127.0.0.1", 0);
        // Stands in for the hardware encoder: codec config, then key and delta frames of the front camera.
        encoder = new Thread(() -> {
            EncodedFrameDistributor hub = EncodedFrameDistributor.get();
            // Frames 0, 10, 20 and so on publish the joined config and then a key frame; all
            // others are delta frames. Timestamps step by 66000 per frame, and the loop sleeps 30
            // ms each round.
            for (long n = 0; publishing; n++) {
                byte[] sps = SPS, pps = PPS;
                // SPS and PPS are joined into one buffer, published as a single config frame.
                byte[] cfg = new byte[sps.length + pps.length];
                System.arraycopy(sps, 0, cfg, 0, sps.length);
                System.arraycopy(pps, 0, cfg, sps.length, pps.length);
                if (n % 10 == 0) hub.publish(new EncodedFrame(cfg, n * 66000, false, true, 0, 1280, 720));
                hub.publish(n % 10 == 0 ? new EncodedFrame(new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21}, n * 66000, true, false, 0, 1280, 720)
                        : new EncodedFrame(new byte[]{0, 0, 0, 1, 0x41, (byte) 0x9A, 0x02}, n * 66000, false, false, 0, 1280, 720));
                // An interrupt also ends the thread; tearDown normally stops it by clearing
                // publishing.
                try { Thread.sleep(30); } catch (InterruptedException e) { return; }
            }
        });
        encoder.start();
    }

    @After public void tearDown() throws Exception {
        publishing = false;
        // join ensures no frame is published after the test before the web server is stopped.
        encoder.join();
        web.stop();
    }

    /**
     * Sends one request with CSeq and optional extra header lines. It reads the head byte by byte
     * up to the blank line, then reads exactly Content-Length body bytes. Each response read this
     * way must carry Content-Length; otherwise the regex leaves the whole head unchanged and
     * parseInt throws.
     */
    String request(Socket s, String method, String url, int cseq, String extra) throws Exception {
        s.getOutputStream().write((method + " " + url + " RTSP/1.0\r\nCSeq: " + cseq + "\r\n" + (extra == null ? "" : extra) + "\r\n").getBytes());
        InputStream in = s.getInputStream();
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        while (!h.toString("UTF-8").endsWith("\r\n\r\n")) h.write(in.read());
        String head = h.toString("UTF-8");
        int len = Integer.parseInt(head.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
        byte[] body = new byte[len];
        new DataInputStream(in).readFully(body);
        return head + new String(body, "UTF-8");
    }

    @Test public void optionsNeedsCredentialsDescribeCarriesParameterSetsAndPlayDeliversRtp() throws Exception {
        assertTrue(rtsp.running());
        String base = "rtsp://" + rtsp.bindIp + ":" + rtsp.port + "/camera/front";
        try (Socket s = new Socket(rtsp.bindIp, rtsp.port)) {
            s.setSoTimeout(15000);
            // Without an Authorization header even OPTIONS is refused.
            assertTrue(request(s, "OPTIONS", base, 1, null).startsWith("RTSP/1.0 401"));
            // Basic auth is the base64 of user:password, taken from the server's own accessors,
            // without line wrapping.
            String auth = "Authorization: Basic " + Base64.encodeToString((rtsp.user() + ":" + rtsp.passwordForLocalDisplayOnly()).getBytes(), Base64.NO_WRAP) + "\r\n";
            assertTrue(request(s, "OPTIONS", base, 2, auth).startsWith("RTSP/1.0 200"));
            String sdp = request(s, "DESCRIBE", base, 3, auth);
            assertTrue(sdp, sdp.startsWith("RTSP/1.0 200"));
            assertTrue(sdp, sdp.contains("sprop-parameter-sets=" + Base64.encodeToString(new byte[]{0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0x8C, 0x68}, Base64.NO_WRAP)
                    + "," + Base64.encodeToString(new byte[]{0x68, (byte) 0xCE, 0x3C, (byte) 0x80}, Base64.NO_WRAP)));
            assertTrue(sdp.contains("profile-level-id=42c01f"));
            // Interleaved channels 0-1 put RTP and RTCP on this TCP connection, so the RTP below
            // arrives framed by '$'.
            assertTrue(request(s, "SETUP", base + "/trackID=0", 4, auth + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n").contains("Session: "));
            assertTrue(request(s, "PLAY", base, 5, auth).startsWith("RTSP/1.0 200"));
            // Interleaved RTP: '$', channel 0, length, then RTP v2 / PT 96; the key frame's SPS comes first.
            DataInputStream in = new DataInputStream(s.getInputStream());
            assertEquals('$', in.readUnsignedByte());
            assertEquals(0, in.readUnsignedByte());
            // The channel byte is followed by the RTP packet's 2-byte big-endian length.
            byte[] rtp = new byte[in.readUnsignedShort()];
            in.readFully(rtp);
            // The top two bits 10 mean RTP version 2.
            assertEquals(0x80, rtp[0] & 0xC0);
            assertEquals(96, rtp[1] & 0x7F);
            // With no CSRC entries the fixed header is 12 bytes, so byte 12 is the first payload
            // byte and its low 5 bits give the NAL unit type.
            assertEquals(7, rtp[12] & 0x1F);
            // TEARDOWN ends the session, and its RTP writer with it.
            s.getOutputStream().write(("TEARDOWN " + base + " RTSP/1.0\r\nCSeq: 6\r\n" + auth + "\r\n").getBytes());
            for (int i = 0; i < 100 && writers() > 0; i++) Thread.sleep(50);
            assertEquals(0, writers());
        }
    }

    /**
     * Counts live threads named rtsp-rtp, the name this test expects the RTP writer to carry.
     */
    static long writers() { return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("rtsp-rtp")).count(); }

    @Test public void aFailedBindLeavesTheServerStoppedSoStartRetries() throws Exception {
        // Stops the server first so start attempts a new bind.
        rtsp.stop();
        // Holds a port on the server's own address so that its bind fails.
        try (ServerSocket busy = new ServerSocket(0, 50, InetAddress.getByName(rtsp.bindIp))) {
            rtsp.port = busy.getLocalPort();
            rtsp.start();
            assertFalse(rtsp.running());
        }
        // Once busy is closed the same port is free, so a second start must succeed.
        rtsp.start();
        assertTrue(rtsp.running());
    }
}
