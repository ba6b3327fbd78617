package de.garsarix.camperdvr;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.stubs.DvrStandIn;

import static org.robolectric.Shadows.shadowOf;

/** Shared test set-up: singletons survive from test to test in one sandbox, so they are cleared. */
public final class TestSupport {
    private TestSupport() {}

    // Classes whose static singleton fields are cleared between tests.
    private static final String[] SINGLETONS = {
            "de.garsarix.camperdvr.dvr.DvrServiceConnector",
            "de.garsarix.camperdvr.stream.DirectCaptureSessionManager",
            "de.garsarix.camperdvr.stream.CamperDvrEngine",
            "de.garsarix.camperdvr.stream.RtspServer",
            "de.garsarix.camperdvr.webrtc.WebRtcLiveManager",
            "de.garsarix.camperdvr.detection.DetectionEngine",
            "de.garsarix.camperdvr.web.SimpleWebServer",
            "de.garsarix.camperdvr.trip.TripLog",
    };

    public static void reset() {
        for (String n : SINGLETONS) {
            try {
                // A name that does not resolve is skipped silently. Any other reflection failure
                // is rethrown unchecked, so the test fails instead of running on stale state.
                Class<?> c = Class.forName(n);
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Only static, non-final fields whose type is the class itself are nulled.
                    // Instance holders are reset, while constants and static fields of other types
                    // keep their values.
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == c) { f.setAccessible(true); f.set(null, null); }
                }
            } catch (ClassNotFoundException ignored) {
            } catch (Exception e) { throw new RuntimeException(e); }
        }
    }

    /** Installs the DVR stand-in and connects the app's connector to it. */
    public static DvrStandIn bindDvr() {
        Application app = RuntimeEnvironment.getApplication();
        DvrStandIn dvr = DvrStandIn.install(app);
        DvrServiceConnector.get(app).connect();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return dvr;
    }
}
