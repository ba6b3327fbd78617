/*
 * Exercises the DvrServiceConnector singleton against the DvrStandIn that TestSupport binds. Once
 * bound, the connector reports CALLBACKS_REGISTERED. A preview moves it to PREVIEW_ACTIVE, and
 * switching channel stops the previous one. A recording announced by the service reaches the
 * listener. disconnect clears the service's callback and stops the active channel. The other tests
 * lose the service: the connector goes to RECONNECTING and rebinds after a delay on the main
 * looper. disconnect cancels both that scheduled reconnect and a bind still in flight.
 */
package de.garsarix.camperdvr.dvr;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.garsarix.camperdvr.TestSupport;
import de.garsarix.camperdvr.stubs.DvrStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DvrServiceConnectorTest {
    @Before public void setUp() { TestSupport.reset(); }

    @Test public void bindsRegistersPreviewsAndDeliversFiles() throws Exception {
        DvrStandIn dvr = TestSupport.bindDvr();
        DvrServiceConnector c = DvrServiceConnector.get(RuntimeEnvironment.getApplication());
        // No connect call is made here, so the state shows that bindDvr alone left the connector
        // bound with its callbacks registered.
        assertEquals(DvrConnectionState.CALLBACKS_REGISTERED, c.state());
        List<String> files = new ArrayList<>();
        c.setListener(new DvrServiceConnector.Listener() {
            @Override public void onState(DvrConnectionState s) {}
            @Override public void onFile(String path) { files.add(path); }
            @Override public void onCallback(String msg) {}
        });
        // A Surface over a SurfaceTexture gives startPreview a real target under Robolectric.
        Surface s = new Surface(new SurfaceTexture(0));
        c.startPreview(2, s);
        assertEquals(DvrConnectionState.PREVIEW_ACTIVE, c.state());
        assertEquals(2, c.activeChannel());
        assertEquals(Integer.valueOf(2), dvr.previews.get(0));
        // Switching channel stops the old one first through command 1001.
        c.startPreview(3, s);
        assertEquals(Integer.valueOf(2), dvr.stopped.get(0));
        // The path is in files right after this call, so the listener is invoked synchronously
        // from the service callback.
        dvr.announceRecording("/storage/usb/main_20260801_120000.ts");
        assertEquals("/storage/usb/main_20260801_120000.ts", files.get(0));
        c.disconnect();
        assertEquals(DvrConnectionState.DISCONNECTED, c.state());
        // disconnect clears the callback held by the service and stops channel 3, the preview that
        // was still active.
        assertNull(dvr.callback);
        assertTrue(dvr.stopped.contains(3));
    }

    @Test public void deadServiceReconnects() {
        DvrStandIn dvr = TestSupport.bindDvr();
        DvrServiceConnector c = DvrServiceConnector.get(RuntimeEnvironment.getApplication());
        // Reports the service as lost through the first ServiceConnection Robolectric recorded for
        // the app.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertEquals(DvrConnectionState.RECONNECTING, c.state());
        assertTrue(!c.connected());
        // Two seconds of main-looper time let the scheduled reconnect run. dvr.callback being set
        // again shows the rebind registered its callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(DvrConnectionState.CALLBACKS_REGISTERED, c.state());
        assertTrue(dvr.callback != null);
    }

    @Test public void disconnectDropsAScheduledReconnectAndAPendingBind() {
        TestSupport.bindDvr();
        DvrServiceConnector c = DvrServiceConnector.get(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        // disconnect right after the loss must cancel the reconnect, so idling past the delay
        // leaves the connector DISCONNECTED.
        c.disconnect();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(DvrConnectionState.DISCONNECTED, c.state());
        // A bind still pending when disconnect comes never connects.
        c.connect();
        c.disconnect();
        // idle delivers whatever bind result is pending. connected stays false because disconnect
        // came before it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(c.connected());
    }
}
