/*
 * Shows one event, named by the "eventId" intent extra, as a preview pane with its snapshot or
 * clip next to a column of metadata rows and action labels. onCreate builds the view tree once,
 * and load then fills it from the event record in MediaLibrary. The review and protect actions
 * write to the record and call load again, which clears and rebuilds the action column so labels
 * follow the new flags. Delete calls finish instead. The clip field is set by load and read by
 * playClip, so playback needs a prior load.
 */
package de.garsarix.camperdvr;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import de.garsarix.camperdvr.detection.DetectionEngine;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.ui.Cockpit;
import de.garsarix.camperdvr.ui.Draw;
import de.garsarix.camperdvr.ui.Theme;
import de.garsarix.camperdvr.web.MediaLibrary;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class NativeEventDetailActivity extends Activity {
    private MediaLibrary media;
    private String id;
    private TextView titleTop, vKamera, vZeit, vQuelle, vTyp, vStatus, caption;
    private ImageView shot;
    private VideoView video;
    private LinearLayout actionCol;
    /**
     * Set on each load from the detection engine's clip for this event id; playClip plays whatever
     * the last load stored.
     */
    private File clip;
    /**
     * Formats createdAt milliseconds as day.month.year hours:minutes:seconds in the device's
     * default time zone. The time row and the caption both use it.
     */
    private SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        Theme.sync(this);
        media = new MediaLibrary(this, DvrServiceConnector.get(this));
        // May be null when the extra is absent; load checks for null and empty before any lookup.
        id = getIntent().getStringExtra("eventId");
        // build must run before load, because load writes into the views and actionCol that build
        // creates.
        build();
        load();
    }

    private void build() {
        // 2 is the index that nav maps to the events tab, and nav is passed as the scaffold's
        // navigation callback.
        Cockpit.Frame f = Cockpit.scaffold(this, 2, this::nav);

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView kicker = Cockpit.text(this, "EVENTS", 13, Theme.KICKER, Typeface.NORMAL);
        kicker.setLetterSpacing(0.18f);
        head.addView(kicker);
        View bar = new View(this);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Theme.dp(this, 1), Theme.dp(this, 15));
        bp.leftMargin = Theme.dp(this, 14); bp.rightMargin = Theme.dp(this, 14);
        bar.setBackgroundColor(Theme.HAIRLN);
        head.addView(bar, bp);
        titleTop = Cockpit.text(this, "Ereignis", 24, Theme.TEXT, Typeface.BOLD);
        head.addView(titleTop);
        f.topbar.addView(head);

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.HORIZONTAL);

        FrameLayout preview = new FrameLayout(this);
        preview.setBackgroundColor(Theme.INK1);
        shot = new ImageView(this);
        shot.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.addView(shot, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        video = new VideoView(this);
        // Starts hidden; playClip swaps it with the still image and swaps back when the clip
        // completes.
        video.setVisibility(View.GONE);
        preview.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        caption = Cockpit.text(this, "", 15, Theme.DIM, Typeface.NORMAL);
        // Overlays the caption on the bottom-left of the preview, inset 40 dp from the left and
        // bottom edges.
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);
        int cpad = Theme.dp(this, 40);
        cp.setMargins(cpad, 0, 0, cpad);
        preview.addView(caption, cp);
        // Zero width with weight 1 lets the preview take all width left after the 1 dp hairline
        // and the fixed 520 dp side panel.
        body.addView(preview, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));

        View hair = new View(this);
        hair.setBackgroundColor(Theme.HAIRLN);
        body.addView(hair, new LinearLayout.LayoutParams(Theme.dp(this, 1), MATCH_PARENT));

        LinearLayout side = new LinearLayout(this);
        side.setOrientation(LinearLayout.VERTICAL);
        int pad = Theme.dp(this, 40);
        side.setPadding(pad, Theme.dp(this, 30), pad, pad);

        LinearLayout meta = new LinearLayout(this);
        meta.setOrientation(LinearLayout.VERTICAL);
        // Each call appends a row and returns its value view; load later writes into these fields.
        vKamera = metaRow(meta, "KAMERA");
        vZeit = metaRow(meta, "ZEITPUNKT");
        vQuelle = metaRow(meta, "QUELLE");
        vTyp = metaRow(meta, "TYP");
        vStatus = metaRow(meta, "STATUS");
        side.addView(meta, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Flexible spacer pushes the actions to the bottom of the side panel
        View spacer = new View(this);
        side.addView(spacer, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        actionCol = new LinearLayout(this);
        actionCol.setOrientation(LinearLayout.VERTICAL);
        side.addView(actionCol, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        body.addView(side, new LinearLayout.LayoutParams(Theme.dp(this, 520), MATCH_PARENT));
        f.content.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(f.root);
    }

    /**
     * Adds a label-over-value row with a top hairline to col. It returns the value view, which
     * shows a dash until load sets real text.
     */
    private TextView metaRow(LinearLayout col, String label) {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setBackground(Draw.topHairline(this));
        int p = Theme.dp(this, 16);
        r.setPadding(0, p, 0, p);
        TextView k = Cockpit.text(this, label, 13, Theme.KICKER, Typeface.NORMAL);
        k.setLetterSpacing(0.16f);
        TextView v = Cockpit.text(this, "–", 24, Theme.TEXT, Typeface.NORMAL);
        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        vp.topMargin = Theme.dp(this, 6);
        r.addView(k); r.addView(v, vp);
        col.addView(r, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return v;
    }

    /**
     * Appends a tappable bold label to actionCol, so the order of calls in load gives the
     * on-screen order of actions.
     */
    private void action(String label, int color, Runnable r) {
        TextView t = Cockpit.text(this, label, 20, color, Typeface.BOLD);
        int p = Theme.dp(this, 12);
        t.setPadding(0, p, 0, p);
        t.setOnClickListener(v -> r.run());
        actionCol.addView(t, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    private void load() {
        try {
            // Cleared first so that each reload does not stack a second set of actions. An early
            // return below leaves the column empty.
            actionCol.removeAllViews();
            // A missing or empty id shows "Kein Ereignis" and offers no actions.
            if (id == null || id.length() == 0) { titleTop.setText("Kein Ereignis"); return; }
            JSONObject e = media.eventById(id);
            if (e == null) { titleTop.setText("Nicht gefunden"); return; }
            boolean prot = e.optBoolean("protected");
            boolean rev = e.optBoolean("reviewed");
            // Uses title, then type, then "Ereignis" as the fallback chain, and puts a lock before
            // protected events.
            titleTop.setText((prot ? "🔒 " : "") + e.optString("title", e.optString("type", "Ereignis")));
            vKamera.setText(e.optString("camera", "–"));
            // optLong yields 0 when createdAt is absent, so such an event shows the Unix epoch.
            vZeit.setText(df.format(new Date(e.optLong("createdAt"))));
            vQuelle.setText(e.optString("source", "–"));
            vTyp.setText(e.optString("type", "–"));
            vStatus.setText((rev ? "Geprüft" : "Neu") + (prot ? " · Geschützt" : ""));
            caption.setText(e.optString("camera", "–") + " · " + df.format(new Date(e.optLong("createdAt"))));

            String snapId = e.optString("snapshotId", "");
            // The image is decoded only when a snapshot id is present and its file exists;
            // otherwise the ImageView keeps its current content.
            if (snapId.length() > 0) {
                File sf = media.snapshotFile(snapId);
                if (sf != null && sf.exists()) shot.setImageBitmap(BitmapFactory.decodeFile(sf.getAbsolutePath()));
            }
            clip = DetectionEngine.get(this).eventClipFile(id);
            // Only offer playback for clips larger than 1 KiB
            if (clip != null && clip.exists() && clip.length() > 1024) action("Abspielen", Theme.TEXT, this::playClip);
            // rev and prot are captured at this load, so the lambda writes the inverse of that
            // state. For example, rev false sends {"reviewed":true}. The following load then reads
            // the record again.
            action(rev ? "Als neu markieren" : "Als geprüft markieren", Theme.MUTED, () -> {
                media.patchEvent(id, "{\"reviewed\":" + (!rev) + "}"); load();
            });
            action(prot ? "Schutz aufheben" : "Schützen", Theme.MUTED, () -> {
                media.protectEvent(id, !prot); load();
            });
            // Refuses with a toast when the event was protected at this load. Otherwise it deletes
            // the event and closes the screen.
            action("Löschen", Theme.REC, () -> {
                if (prot) { toast("Geschütztes Ereignis wird nicht gelöscht"); return; }
                media.deleteEvent(id); finish();
            });
        } catch (Exception ex) { titleTop.setText("Fehler"); }
    }

    /**
     * Hides the still image and plays the clip file in place. The error listener returns true, so
     * a playback error counts as handled after its toast. Completion restores the still image.
     */
    private void playClip() {
        try {
            if (clip == null) return;
            shot.setVisibility(View.GONE); video.setVisibility(View.VISIBLE);
            video.setVideoURI(Uri.fromFile(clip));
            video.setOnErrorListener((mp, w, ex) -> { toast("Clip kann nicht abgespielt werden"); return true; });
            video.setOnCompletionListener(mp -> { video.setVisibility(View.GONE); shot.setVisibility(View.VISIBLE); });
            video.start();
        } catch (Exception e) { toast("Clip-Fehler"); }
    }

    /**
     * Maps the navigation indexes 0 to 4 to screens. Indexes 1 and 2 both open
     * NativeMediaActivity, with 2 adding tab "events". Any other index starts nothing.
     */
    private void nav(int i) {
        Intent n = null;
        if (i == 0) n = new Intent(this, LiveActivity.class);
        else if (i == 1) n = new Intent(this, NativeMediaActivity.class);
        else if (i == 2) { n = new Intent(this, NativeMediaActivity.class); n.putExtra("tab", "events"); }
        else if (i == 3) n = new Intent(this, NativeDetectionActivity.class);
        else if (i == 4) n = new Intent(this, NativeStorageActivity.class);
        if (n != null) startActivity(n);
    }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_SHORT).show(); }
}
