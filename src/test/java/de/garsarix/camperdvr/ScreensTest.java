/*
 * Robolectric tests for the overview, Live, settings and debug screens. The tests tap buttons
 * found by text or content description and check the activities and services each one starts or
 * stops, the preferences it writes and the texts it shows. Every test resets shared state and
 * binds the DVR service first. The web server singleton is stopped after each test, because
 * starting it from the overview outlives the activity.
 */
package de.garsarix.camperdvr;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.garsarix.camperdvr.bridge.CamBridgeService;
import de.garsarix.camperdvr.common.CameraConfig;
import de.garsarix.camperdvr.ui.Theme;
import de.garsarix.camperdvr.web.SimpleWebServer;

import static de.garsarix.camperdvr.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Overview, Live, Settings and the debug screen, each doing its job. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before public void setUp() { TestSupport.reset(); TestSupport.bindDvr(); }

    @After public void tearDown() { SimpleWebServer.get(ctx()).stop(); }

    @Test public void overviewCountsRecordingsStartsWebAndOpensScreens() throws Exception {
        // Turning off the automatic web start makes the count start at 0 with "Web aus" shown.
        ctx().getSharedPreferences("native_settings", 0).edit().putBoolean("auto_web_on_open", false).commit();
        mp4();
        CamperDvrActivity a = Robolectric.buildActivity(CamperDvrActivity.class).setup().get();
        // The count value is the second child of the row that holds the "Aufnahmen" label.
        TextView rec = (TextView) ((LinearLayout) text(a, "Aufnahmen").getParent()).getChildAt(1);
        assertEquals("0", rec.getText().toString());
        assertNotNull(text(a, "Web aus"));
        tap(find(root(a), Button.class, "Web starten"));
        // The recording written before launch is counted only once the tap refreshes the overview.
        assertEquals("1", rec.getText().toString());
        assertTrue(SimpleWebServer.get(ctx()).running());
        assertTrue(text(a, "DVR ").getText().toString().contains(":18443/"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Webserver gestartet: http://"));
        assertNotNull(text(a, "Web aktiv"));
        // Empties the started-activity queue, so each button check below reads its own intent.
        while (started() != null) {}
        Object[][] buttons = {{"Live öffnen", LiveActivity.class}, {"Medien", NativeMediaActivity.class}, {"KI", NativeDetectionActivity.class},
                {"Zonen", NativeZonesActivity.class}, {"Speicher", NativeStorageActivity.class}, {"Setup", NativeSettingsActivity.class}};
        // The button label is the assertion message, so a failure names the button.
        for (Object[] b : buttons) { tap(find(root(a), Button.class, (String) b[0])); assertEquals((String) b[0], b[1], started()); }
        // The "Heck" button opens Live with cameraIndex 1.
        tap(find(root(a), Button.class, "Heck"));
        Intent live = shadowOf(ctx()).getNextStartedActivity();
        assertEquals(1, live.getIntExtra("cameraIndex", -1));
        Object[][] rail = {{"Live", LiveActivity.class}, {"Medien", NativeMediaActivity.class}, {"Events", NativeMediaActivity.class},
                {"KI", NativeDetectionActivity.class}, {"Speicher", NativeStorageActivity.class}, {"Setup", NativeSettingsActivity.class}};
        for (Object[] r : rail) {
            java.util.ArrayList<View> hit = new java.util.ArrayList<>();
            // Rail items are found by content description, not by visible text.
            root(a).findViewsWithText(hit, (String) r[0], View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            tap(hit.get(0));
            Intent i = shadowOf(ctx()).getNextStartedActivity();
            assertEquals((String) r[0], r[1], classOf(i));
            // The Events rail item opens the media screen with tab "events".
            if ("Events".equals(r[0])) assertEquals("events", i.getStringExtra("tab"));
        }
    }

    @Test public void liveSwitchesViewsByButtonAndTapAndMarksEvent() throws Exception {
        snapshot();
        LiveActivity a = Robolectric.buildActivity(LiveActivity.class).setup().get();
        assertNotNull(text(a, "Quad 2×2"));
        tap(find(root(a), Button.class, "Links"));
        assertNotNull(text(a, "Links · Ausschnitt"));
        tap(find(root(a), Button.class, "Übersicht"));
        assertNotNull(text(a, "Quad 2×2"));
        // The surface must already be laid out (checked next), or the touch coordinates would fall
        // outside it.
        SurfaceView sv = first(root(a), SurfaceView.class);
        assertTrue(sv.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // An ACTION_UP at three quarters of width and height, in the lower-right quadrant, selects
        // "Rechts".
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, sv.getWidth() * 0.75f, sv.getHeight() * 0.75f, 0));
        assertNotNull(text(a, "Rechts · Ausschnitt"));
        // A tap at (1,1) on a single view goes back to the quad view.
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNotNull(text(a, "Quad 2×2"));
        tap(find(root(a), Button.class, "Ereignis"));
        // The event is created asynchronously, so the test waits for its id to show.
        waitUntil(() -> text(a, "Ereignis: evt-") != null);
    }

    @Test public void settingsStoreThemeAndPasswordAndSwitchServices() {
        ActivityController<NativeSettingsActivity> c = Robolectric.buildActivity(NativeSettingsActivity.class).setup();
        // Theme.TEXT is static; its dark value is kept to prove that switching to "Hell" changes
        // it.
        int darkText = Theme.TEXT;
        tap(find(root(c.get()), Button.class, "Hell"));
        assertEquals("light", ctx().getSharedPreferences("native_settings", 0).getString("theme", null));
        NativeSettingsActivity a = c.get();
        assertNotEquals(darkText, Theme.TEXT);
        // After the switch, the labels and the selected theme button use the new colours.
        assertEquals(Theme.TEXT, text(a, "Darstellung").getCurrentTextColor());
        assertEquals(Theme.ON_ACCENT, find(root(a), Button.class, "Hell").getCurrentTextColor());
        ((TextView) first(root(a), android.widget.EditText.class)).setText("geheim-123");
        tap(a, "Passwort setzen");
        assertEquals("geheim-123", ctx().getSharedPreferences("web_auth", 0).getString("token", null));
        // Empties the started-service queue, so the following checks read only the toggles'
        // effects.
        while (shadowOf(ctx()).getNextStartedService() != null) {}
        // The first tap stops the recording service, so the switch starts out on; the bridge
        // switch starts out off.
        tap(a, "Durchgehend aufzeichnen");
        assertEquals(RecordingService.class, classOf(shadowOf(ctx()).getNextStoppedService()));
        tap(a, "Durchgehend aufzeichnen");
        assertEquals(RecordingService.class, classOf(shadowOf(ctx()).getNextStartedService()));
        tap(a, "Kamera-Bridge aktiv");
        assertEquals(CamBridgeService.class, classOf(shadowOf(ctx()).getNextStartedService()));
        tap(a, "Kamera-Bridge aktiv");
        assertEquals(CamBridgeService.class, classOf(shadowOf(ctx()).getNextStoppedService()));
    }

    @Test public void debugScreenOpensDialogsStoresMappingAndRescans() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        tap(a, "Token");
        // The dialog must show exactly the token stored in web_auth.
        assertEquals(ctx().getSharedPreferences("web_auth", 0).getString("token", null), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        tap(a, "Zuordnung");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        Spinner sp = first(shadowOf(d).getView(), Spinner.class);
        // Calls the listener directly with position and id 2; the result is that camera 0's label
        // becomes "Heck".
        sp.getOnItemSelectedListener().onItemSelected(sp, null, 2, 2);
        assertEquals("Heck", new CameraConfig(ctx()).label(0));
        tap(a, "Encoderliste");
        assertEquals("AVC Encoder", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, a.index.all().size());
        mp4();
        // A "scan" command delivered as a new intent must add the recording written just before.
        c.newIntent(new Intent().putExtra("cmd", "scan"));
        assertEquals(1, a.index.all().size());
        // Destroyed, the screen no longer refreshes itself.
        c.pause().stop().destroy();
        a.lastCb = "nach dem Ende";
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertFalse(a.status.getText().toString().contains("nach dem Ende"));
    }
}
