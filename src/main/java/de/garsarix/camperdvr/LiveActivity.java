/*
 * Shows a full-screen live camera view in which a capture controller draws either a 2x2 quad of
 * four cameras or one zoomed camera onto a SurfaceView, under an overlay of controls that hides
 * itself after a short idle time. onCreate reads an optional camera index, connects to the DVR
 * service and builds the whole view tree in code. The surface callbacks then start and stop
 * capture, choosing recording or plain preview from recOn. A single main-thread Handler carries
 * the auto-hide timer, a 500 ms refresh tick that updates the REC line, snapshot path and
 * diagnostics, and delayed restarts. The zoom field (-1 quad, 0..3 camera) is shared by touch,
 * buttons, labels and the controller, and after startup it changes only through setZoom.
 */
package de.garsarix.camperdvr;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.garsarix.camperdvr.capture.DvrGlCaptureController;
import de.garsarix.camperdvr.common.CameraDefinition;
import de.garsarix.camperdvr.dvr.DvrConnectionState;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.ui.Draw;
import de.garsarix.camperdvr.ui.Theme;
import de.garsarix.camperdvr.web.MediaLibrary;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public class LiveActivity extends Activity implements SurfaceHolder.Callback, DvrServiceConnector.Listener {
    /**
     * Delay before hideChrome runs; every interaction reschedules it, so the overlay stays up 3.5
     * s after the last touch or button press.
     */
    private static final long HIDE_MS = 3500L;
    /**
     * Indexed by zoom 0..3, so the order must match the quadrant numbering from touch (top-left 0,
     * top-right 1, bottom-left 2, bottom-right 3) and the camera buttons after "Übersicht".
     */
    private static final String[] CAMERA_NAMES = {"Front", "Heck", "Links", "Rechts"};

    private DvrServiceConnector dvr;
    private DvrGlCaptureController cap;
    private MediaLibrary media;
    private SurfaceHolder holder;
    /**
     * Created with no Looper argument during construction on the main thread, so every posted
     * Runnable (hide, tick, delayed start) runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler();

    private SurfaceView preview;
    private LinearLayout topLeft, bottom, diagBox;
    private LinearLayout corner;                       // 2x2 camera labels
    private View quadV, quadH;            // quad divider lines
    private TextView name, path, diag, badge, rec;
    private final TextView[] cornerLbl = new TextView[4];
    private final Button[] camBtns = new Button[5];
    /**
     * recOn starts true, so the first startLive records rather than only previewing; chromeVisible
     * starts true to match the overlay that buildUi shows.
     */
    private boolean diagShown = false, recOn = true, surfaceReady = false, chromeVisible = true;
    /**
     * The zoom value also indexes CAMERA_NAMES and the labels, so it must stay within -1..3.
     */
    private int zoom = -1; // -1 = Quad, 0-3 = Camera

    /**
     * Kept as one instance so removeCallbacks can match it; a new method reference per call would
     * never be removed and hides would pile up.
     */
    private final Runnable hideRun = this::hideChrome;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        int idx = getIntent().getIntExtra("cameraIndex", -1);
        // A missing extra or any index outside 0..3 opens the quad view; for example 5 gives -1.
        zoom = idx >= 0 && idx < 4 ? idx : -1;
        // Keeps the display awake for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        dvr = DvrServiceConnector.get(this);
        dvr.setListener(this);
        dvr.connect();
        // The capture controller and the media library both use the same connector instance that
        // was just connected.
        cap = new DvrGlCaptureController(this, dvr);
        media = new MediaLibrary(this, dvr);
        buildUi();
    }

    private void immersive() {
        // Sticky immersive mode hides the status and navigation bars; it is reapplied on focus and
        // on every refresh tick so the bars go away again after the user swipes them in.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) immersive(); }

    // ---- UI helpers --------------------------------------------------------
    private GradientDrawable pill(int fill, int dp) {
        // Rounded filled background with a hairline border, used for the diagnostics box.
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill); d.setCornerRadius(Theme.dp(this, dp)); d.setStroke(Theme.dp(this, 1), Theme.HAIR); return d;
    }
    private TextView tv(String s, int px, int color) {
        // Sizes are given in raw pixels, not sp, so these texts do not follow the system font
        // scale.
        TextView t = new TextView(this); t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_PX, px); t.setTextColor(color);
        t.setGravity(Gravity.CENTER); t.setPadding(20,10,20,10); return t;
    }
    private Button btn(String s) {
        Button b = new Button(this); b.setText(s); b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16); b.setTextColor(0xFFC7D2DE);
        // Clearing the state list animator drops the default press elevation; applyZoomUi later
        // swaps this background on the camera buttons to show which one is active.
        b.setAllCaps(false); b.setStateListAnimator(null); b.setBackground(Draw.ripple(this, Draw.outline(this, 18)));
        b.setMinHeight(Theme.dp(this, 50)); return b;
    }

    /**
     * A FrameLayout draws children in the order they are added, so the video is at the bottom,
     * then the shade, dividers, labels and controls, with the diagnostics box on top.
     */
    private void buildUi() {
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);

        // video surface (touch to zoom/restore)
        preview = new SurfaceView(this); preview.getHolder().addCallback(this);
        root.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        preview.setOnTouchListener((v, ev) -> {
            // The listener consumes every event so that it receives ACTION_UP, and acts only on
            // UP.
            if (ev.getAction() != MotionEvent.ACTION_UP) return true;
            // While the overlay is hidden, the first tap only reveals it and leaves the zoom
            // unchanged.
            if (!chromeVisible) { showChrome(); return true; }
            // A tap anywhere while zoomed returns to the quad view.
            if (zoom >= 0) setZoom(-1);
            else { float half = v.getWidth()/2.0f, hh = v.getHeight()/2.0f;
                // Quadrant index: left/right adds 0/1 and top/bottom adds 0/2, so the top-left is
                // 0 and the bottom-right is 3. This matches the order in CAMERA_NAMES and in the
                // corner labels.
                int q = (ev.getX() < half ? 0 : 1) + (ev.getY() < hh ? 0 : 2);
                // Example on a 1280x720 view: a tap at (900, 200) gives 1 for the right half and 0
                // for the top half, so q = 1 and the "Heck" camera is zoomed.
                setZoom(q); }
            scheduleHide();
            return true;
        });

        // vignette gradient
        View shade = new View(this);
        // Darkens the top to about 60 % and the bottom to about 70 % black with a clear middle, so
        // the overlay text stays readable over bright video.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x99000000, 0x00000000, 0x00000000, 0xB3000000}));
        root.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Quad divider lines (shown only in overview)
        quadV = new View(this); quadV.setBackgroundColor(0x22FFFFFF);
        // 1 dp lines centred on both axes mark the quadrant borders; their visibility follows zoom
        // and chromeVisible.
        root.addView(quadV, new FrameLayout.LayoutParams(Theme.dp(this,1), MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        quadH = new View(this); quadH.setBackgroundColor(0x22FFFFFF);
        root.addView(quadH, new FrameLayout.LayoutParams(MATCH_PARENT, Theme.dp(this,1), Gravity.CENTER_VERTICAL));

        // quad camera-name corner labels (overview only)
        corner = new LinearLayout(this); corner.setOrientation(LinearLayout.VERTICAL);
        // Same order as CAMERA_NAMES; idx = row*2 + col below reproduces the quadrant numbering
        // used by touch.
        String[] labels = {"VORN","HECK","LINKS","RECHTS"};
        for (int row = 0; row < 2; row++) {
            LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
            for (int col = 0; col < 2; col++) {
                int idx = row*2 + col;
                TextView l = new TextView(this); l.setText(labels[idx]); l.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14);
                l.setTextColor(0xFF9FB0C2); l.setLetterSpacing(0.16f);
                LinearLayout cell = new LinearLayout(this); cell.setGravity(Gravity.TOP|Gravity.LEFT);
                int p = Theme.dp(this,22); cell.setPadding(p, Theme.dp(this,18), p, p);
                cell.addView(l, new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
                cornerLbl[idx] = l;
                // Zero width with weight 1 splits each row into equal halves, and the rows below
                // split the height the same way, so each label sits in the top-left of its own
                // quadrant.
                r.addView(cell, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            }
            corner.addView(r, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        }
        root.addView(corner, new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));

        // top-left: back button + LIVE badge
        topLeft = new LinearLayout(this); topLeft.setOrientation(LinearLayout.HORIZONTAL); topLeft.setGravity(Gravity.CENTER_VERTICAL);
        Button back = new Button(this); back.setText("‹"); back.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22);
        back.setTextColor(Color.WHITE); back.setAllCaps(false); back.setStateListAnimator(null);
        back.setTypeface(Typeface.DEFAULT_BOLD);
        // A radius of 999 is larger than the button, so the background becomes a fully rounded
        // pill.
        back.setBackground(Draw.ripple(this, Draw.round(this, 0x40000000, 999)));
        back.setMinWidth(Theme.dp(this,52)); back.setMinHeight(Theme.dp(this,48));
        back.setPadding(Theme.dp(this,10),0,Theme.dp(this,10),0); back.setOnClickListener(v -> goHome());
        TextView liveBadge = tv("● LIVE", 14, 0xFFFF6B6B); liveBadge.setTypeface(Typeface.DEFAULT_BOLD);
        liveBadge.setLetterSpacing(0.12f);
        // Cockpit button: opens the dashboard app
        Button cockpit = new Button(this); cockpit.setText("⌂"); cockpit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 21);
        cockpit.setTextColor(Color.WHITE); cockpit.setAllCaps(false); cockpit.setStateListAnimator(null);
        cockpit.setTypeface(Typeface.DEFAULT_BOLD);
        cockpit.setBackground(Draw.ripple(this, Draw.round(this, 0x40000000, 999)));
        cockpit.setMinWidth(Theme.dp(this,52)); cockpit.setMinHeight(Theme.dp(this,48));
        cockpit.setPadding(Theme.dp(this,10),0,Theme.dp(this,10),0);
        cockpit.setContentDescription("Cockpit"); cockpit.setOnClickListener(v -> openCockpit());
        // Added first, so the cockpit button sits leftmost, followed by the back button and the
        // LIVE badge.
        topLeft.addView(cockpit);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); bp.leftMargin = Theme.dp(this,10);
        topLeft.addView(back, bp);
        LinearLayout.LayoutParams bp2 = new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); bp2.leftMargin = Theme.dp(this,12);
        topLeft.addView(liveBadge, bp2);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT, Gravity.TOP|Gravity.LEFT);
        tlp.setMargins(Theme.dp(this,24), Theme.dp(this,20), 0, 0);
        root.addView(topLeft, tlp);

        // top-right: camera/resolution badge
        badge = tv("Quad 2×2 · 720p", 14, 0xFF9FB0C2);
        FrameLayout.LayoutParams rt = new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT, Gravity.TOP|Gravity.RIGHT);
        rt.setMargins(0, Theme.dp(this,22), Theme.dp(this,24), 0); root.addView(badge, rt);
        // REC indicator
        rec = tv("", 15, 0xFFFF9A9A); rec.setTypeface(Typeface.DEFAULT_BOLD);
        FrameLayout.LayoutParams rc = new FrameLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT, Gravity.TOP|Gravity.CENTER_HORIZONTAL);
        rc.setMargins(0, Theme.dp(this,22), 0, 0); root.addView(rec, rc);

        // bottom bar
        bottom = new LinearLayout(this); bottom.setOrientation(LinearLayout.VERTICAL);
        int bp3 = Theme.dp(this,24); bottom.setPadding(bp3,0,bp3,bp3);
        name = tv("Rundumsicht", 28, Color.WHITE); name.setTypeface(Typeface.DEFAULT_BOLD); name.setGravity(Gravity.LEFT);
        bottom.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout camRow = new LinearLayout(this); camRow.setGravity(Gravity.CENTER);
        String[] buttonLabels = {"Übersicht","Front","Heck","Links","Rechts"};
        for (int i = 0; i < 5; i++) {
            // z = i - 1 maps button 0 to the quad view (-1) and buttons 1..4 to cameras 0..3;
            // applyZoomUi uses the same mapping to highlight the active button.
            final int z = i - 1;
            Button b = btn(buttonLabels[i]); camBtns[i] = b;
            // poke reveals the overlay and restarts the hide timer before the zoom changes.
            b.setOnClickListener(v -> { poke(); setZoom(z); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Theme.dp(this,54), 1);
            lp.setMargins(Theme.dp(this,5), Theme.dp(this,10), Theme.dp(this,5), Theme.dp(this,6));
            camRow.addView(b, lp);
        }
        bottom.addView(camRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout actRow = new LinearLayout(this); actRow.setGravity(Gravity.CENTER);
        // The snapshot is only requested here; refresh shows the saved path once the controller
        // reports it.
        Button snap = btn("Foto"); snap.setOnClickListener(v -> { poke(); if (cap != null) cap.requestSnapshot(); toast("Foto wird gespeichert…"); });
        Button mark = btn("Ereignis"); mark.setOnClickListener(v -> { poke(); markEvent(); });
        Button toggleRec = btn("REC"); toggleRec.setTextColor(0xFFFFD6D6); toggleRec.setOnClickListener(v -> { poke(); toggleRec(); });
        // hideChrome also resets diagShown, so the box is closed again after the overlay hides.
        Button diagBtn = btn("Diagnose"); diagBtn.setOnClickListener(v -> { poke(); diagShown = !diagShown; diagBox.setVisibility(diagShown ? View.VISIBLE : View.GONE); });
        for (Button b : new Button[]{snap, mark, toggleRec, diagBtn}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Theme.dp(this,54), 1);
            lp.setMargins(Theme.dp(this,5), 0, Theme.dp(this,5), 0); actRow.addView(b, lp);
        }
        bottom.addView(actRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Shared status line for snapshot path, event id and recording messages; whichever writes
        // last is shown.
        path = tv("", 13, 0xFFCBD5E1); path.setGravity(Gravity.CENTER); bottom.addView(path, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        root.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        // diagnostics overlay (left)
        diagBox = new LinearLayout(this); diagBox.setOrientation(LinearLayout.VERTICAL);
        int dp16 = Theme.dp(this,16); diagBox.setPadding(dp16, Theme.dp(this,12), dp16, Theme.dp(this,12));
        diagBox.setBackground(pill(0xE60A0D12, 22));
        diag = tv("", 13, 0xFFD8F8FF); diag.setGravity(Gravity.LEFT); diagBox.addView(diag);
        diagBox.setVisibility(View.GONE);
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(Theme.dp(this,340), WRAP_CONTENT, Gravity.CENTER_VERTICAL|Gravity.LEFT);
        dlp.setMargins(Theme.dp(this,24), 0, 0, 0); root.addView(diagBox, dlp);

        // Sets name, badge and button highlight for the zoom taken from the intent before the root
        // is attached.
        applyZoomUi();
        // Starts the idle timer so the overlay hides 3.5 s after opening even without input.
        scheduleHide();
        setContentView(root);
    }

    // ---- navigation / chrome auto-hide -------------------------------------
    private void goHome() {
        // back to the main DVR screen
        Intent i = new Intent(this, CamperDvrActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing main screen back to the front instead of
        // stacking a new copy, and finish drops this screen from the back stack.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    private void openCockpit() {
        // Switch to the Cockpit (separate app).
        try {
            // getLaunchIntentForPackage returns null when the dashboard app is not installed;
            // NEW_TASK starts it in its own task.
            Intent i = getPackageManager().getLaunchIntentForPackage("de.garsarix.camperdashboard");
            if (i != null) { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); return; }
        } catch (Exception ignored) {}
        // Fallback without Cockpit package installed: go to the Android home screen.
        try {
            Intent home = new Intent(Intent.ACTION_MAIN); home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(home);
        } catch (Exception ignored) {}
    }
    /**
     * Removing first keeps at most one pending hide, so each call restarts the 3.5 s countdown.
     */
    private void scheduleHide() { handler.removeCallbacks(hideRun); handler.postDelayed(hideRun, HIDE_MS); }
    private void poke() { showChrome(); }
    /**
     * REC is shown only while recording, and the quad labels and dividers only in the quad view;
     * the diagnostics box stays closed because hideChrome cleared it.
     */
    private void showChrome() {
        chromeVisible = true;
        if (topLeft != null) topLeft.setVisibility(View.VISIBLE);
        if (badge != null) badge.setVisibility(View.VISIBLE);
        if (bottom != null) bottom.setVisibility(View.VISIBLE);
        if (rec != null) rec.setVisibility(recOn ? View.VISIBLE : View.GONE);
        if (corner != null) corner.setVisibility(zoom < 0 ? View.VISIBLE : View.GONE);
        if (quadV != null) quadV.setVisibility(zoom < 0 ? View.VISIBLE : View.GONE);
        if (quadH != null) quadH.setVisibility(zoom < 0 ? View.VISIBLE : View.GONE);
        scheduleHide();
    }
    private void hideChrome() {
        chromeVisible = false;
        if (topLeft != null) topLeft.setVisibility(View.GONE);
        if (badge != null) badge.setVisibility(View.GONE);
        if (bottom != null) bottom.setVisibility(View.GONE);
        if (rec != null) rec.setVisibility(View.GONE);
        if (corner != null) corner.setVisibility(View.GONE);
        if (quadV != null) quadV.setVisibility(View.GONE);
        if (quadH != null) quadH.setVisibility(View.GONE);
        // Clearing diagShown also makes refresh stop formatting diagnostics text.
        if (diagBox != null) { diagBox.setVisibility(View.GONE); diagShown = false; }
    }

    // ---- zoom/layout -------------------------------------------------------
    private void setZoom(int z) {
        // Any value outside -1..3 falls back to the quad view, so indexing CAMERA_NAMES cannot go
        // out of range.
        if (z < -1 || z > 3) z = -1;
        zoom = z;
        // The controller switches the shown region, and applyZoomUi then brings labels and buttons
        // in line with it.
        if (cap != null) cap.setDisplayZoom(z);
        applyZoomUi();
    }
    private void applyZoomUi() {
        // Uses name and badge without null checks, so it may only run after buildUi has created
        // them.
        name.setText(zoom < 0 ? "Rundumsicht" : CAMERA_NAMES[zoom]);
        badge.setText(zoom < 0 ? "Quad 2×2 · 720p" : CAMERA_NAMES[zoom] + " · Ausschnitt");
        // Corner labels and dividers appear only when the overlay is visible and the quad view is
        // active.
        if (corner != null) corner.setVisibility(chromeVisible && zoom < 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < camBtns.length; i++) {
            Button b = camBtns[i]; if (b == null) continue; int z = i - 1;
            boolean active = z == zoom;
            b.setBackground(Draw.ripple(this, active ? Draw.accent(this, 18) : Draw.outline(this, 18)));
            b.setTextColor(active ? Theme.ON_ACCENT : 0xFFC7D2DE);
        }
        if (quadV != null) quadV.setVisibility(chromeVisible && zoom < 0 ? View.VISIBLE : View.GONE);
        if (quadH != null) quadH.setVisibility(chromeVisible && zoom < 0 ? View.VISIBLE : View.GONE);
    }

    // ---- capture -----------------------------------------------------------
    private void startLive() {
        // Capture needs a valid surface; the preview's current width and height become the output
        // size.
        if (!surfaceReady || holder == null || holder.getSurface() == null || !holder.getSurface().isValid()) return;
        // Capture always starts with the QUAD source and the zoom is applied afterwards as display
        // zoom, so switching cameras does not restart capture.
        if (recOn) cap.startRecordingPreview(CameraDefinition.QUAD, holder.getSurface(), preview.getWidth(), preview.getHeight());
        else cap.startPreview(CameraDefinition.QUAD, holder.getSurface(), preview.getWidth(), preview.getHeight());
        cap.setDisplayZoom(zoom);
        // Remove-then-post keeps a single tick chain; each refresh re-posts itself.
        handler.removeCallbacks(tick); handler.post(tick);
    }
    private void stopLive() { if (cap != null) cap.stop(); }

    private void markEvent() {
        // The event is tagged "quad" in the overview, otherwise with the zoomed camera's name.
        final String event = zoom < 0 ? "quad" : CAMERA_NAMES[zoom];
        toast("Ereignis wird gespeichert…");
        // createEvent runs on a worker thread; results and errors come back through runOnUiThread
        // because views may only be changed on the UI thread.
        new Thread(() -> { try {
            final JSONObject created = media.createEvent(event);
            // optString yields an empty string when the response has no id.
            runOnUiThread(() -> { path.setText("Ereignis: " + created.optString("id")); toast("Ereignis gespeichert"); });
        } catch (Exception e) { runOnUiThread(() -> toast("Ereignis konnte nicht gespeichert werden")); } }, "native-live-event").start();
    }
    /**
     * Capture is stopped and started again 650 ms later, and startLive then picks recording or
     * preview from the new recOn.
     */
    private void toggleRec() { recOn = !recOn; path.setText(recOn ? "Aufnahme startet…" : "Aufnahme beendet"); stopLive(); handler.postDelayed(this::startLive, 650); }

    private final Runnable tick = this::refresh;
    private void refresh() {
        immersive();
        // Example: recordMs 125000 gives s = 125 and shows "02:05"; outputSize 52428800 bytes
        // shows "50 MB". Integer division truncates, and minutes are not wrapped into hours.
        if (recOn) { long s = cap.recordMs() / 1000; rec.setText(String.format(Locale.US, "● REC  %02d:%02d  %d MB", s/60, s%60, cap.outputSize()/1024/1024)); rec.setBackground(null); if (chromeVisible) rec.setVisibility(View.VISIBLE); }
        else { rec.setText(""); rec.setBackgroundColor(0); rec.setVisibility(View.GONE); }
        // A path of "-" counts as no snapshot, so the line keeps its previous text.
        if (cap.lastSnapshotPath != null && !"-".equals(cap.lastSnapshotPath)) path.setText("Foto: " + cap.lastSnapshotPath);
        // Diagnostics are only formatted while the box is open.
        if (diagShown) diag.setText(String.format(Locale.US,
                "%s\nFPS: %.1f  Frames: %d  Dropped: %d\nEncoder FPS: %.1f\nErster Frame: %d ms  GL-Errors: %d\nThreads: %d  RAM: %d MB\nEncoder: %s",
                zoom < 0 ? "Quad (4 Kameras)" : CAMERA_NAMES[zoom] + " (Ausschnitt)", cap.sourceFps(), cap.frames, cap.dropped, cap.encoderFps(), cap.firstFrameMs, cap.glErrors, threadCount(), pssMb(), cap.encoderName));
        // The chain runs every 500 ms until the callbacks are removed in onPause or onDestroy.
        handler.postDelayed(tick, 500);
    }
    /**
     * Each entry in /proc/self/task is one thread of this process; any failure, including a null
     * listing, reports -1.
     */
    private int threadCount() { try { return new File("/proc/self/task").list().length; } catch (Exception e) { return -1; } }
    /**
     * getTotalPss is in kilobytes, so dividing by 1024 gives MB; any failure reports -1.
     */
    private int pssMb() { try { ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE); return am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()})[0].getTotalPss()/1024; } catch (Exception e) { return -1; } }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ---- callbacks ---------------------------------------------------------
    @Override public void surfaceCreated(SurfaceHolder h) { holder = h; surfaceReady = true; startLive(); }
    /**
     * A size change only records the holder and does not restart capture.
     */
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) { holder = h; surfaceReady = true; }
    /**
     * Capture must stop before the surface it draws into goes away.
     */
    @Override public void surfaceDestroyed(SurfaceHolder h) { surfaceReady = false; stopLive(); }
    /**
     * Connection events are not used on this screen; the empty bodies only satisfy the listener
     * interface.
     */
    @Override public void onState(DvrConnectionState state) {}
    @Override public void onFile(String safeFileName) {}
    @Override public void onCallback(String line) {}

    /**
     * Reusing this instance with a new camera index applies the same 0..3 range check as onCreate
     * and reveals the overlay.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); int idx = intent.getIntExtra("cameraIndex", -1); setZoom(idx >= 0 && idx < 4 ? idx : -1); showChrome(); }
    /**
     * Leaving the screen hands capture back to the background RecordingService if it is enabled,
     * so live preview must be stopped first to release the cameras; pending tick, hide and
     * delayed start callbacks are removed so they do not run while paused.
     */
    @Override protected void onPause() { super.onPause(); stopLive(); handler.removeCallbacksAndMessages(null); if (RecordingService.enabled(this)) RecordingService.start(this); }
    /**
     * The background service is stopped before live capture restarts; if the surface is not ready
     * yet, surfaceCreated starts capture instead of this delayed call.
     */
    @Override protected void onResume() { super.onResume(); immersive(); showChrome(); RecordingService.stop(this); if (surfaceReady) handler.postDelayed(this::startLive, 700); }
    /**
     * Stops capture and the timers directly; other delayed callbacks were already removed in
     * onPause.
     */
    @Override protected void onDestroy() { stopLive(); handler.removeCallbacks(tick); handler.removeCallbacks(hideRun); super.onDestroy(); }
}
