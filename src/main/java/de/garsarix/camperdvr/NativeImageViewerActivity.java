/*
 * Shows the snapshot named by the "snapshotId" intent extra full-screen above two buttons that
 * toggle its favourite flag and delete it. onCreate builds the layout and then decodes the image
 * only if an id was given. Each button reads the extra again on tap rather than keeping the id in
 * a field, so a missing id makes both buttons do nothing.
 */
package de.garsarix.camperdvr;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.ui.Theme;
import de.garsarix.camperdvr.ui.Ui;
import de.garsarix.camperdvr.web.MediaLibrary;

import java.io.File;

import org.json.JSONObject;

public class NativeImageViewerActivity extends Activity {
    private MediaLibrary media;
    private ImageView img;

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        Theme.sync(this);
        media = new MediaLibrary(this, DvrServiceConnector.get(this));
        build();
        String id = getIntent().getStringExtra("snapshotId");
        if (id != null) load(id);
    }

    /**
     * Zero width, weight 1 and 4 dp margins on every side let the buttons share the row equally.
     */
    private LinearLayout.LayoutParams cell() {
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        int p = Theme.dp(this, 4);
        l.setMargins(p, p, p, p);
        return l;
    }

    private void build() {
        LinearLayout root = Ui.column(this);
        root.addView(Ui.appBar(this, "Foto", this::finish));
        img = new ImageView(this);
        img.setBackgroundColor(Color.BLACK);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Weight 1 with zero height lets the image fill all space left between the app bar and the
        // button row.
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        ip.topMargin = Theme.dp(this, 12);
        root.addView(img, ip);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        Button fav = Ui.secondary(this, "Favorit umschalten");
        Button del = Ui.danger(this, "Löschen");
        // Reads the current favourite flag from the stored snapshot and writes its inverse, so
        // repeated taps alternate. A failure is shown.
        fav.setOnClickListener(v -> {
            String id = getIntent().getStringExtra("snapshotId");
            if (id == null) return;
            try {
                JSONObject so = media.snapshotObj(media.snapshotFile(id));
                boolean f = !so.optBoolean("favorite");
                media.setSnapshotFavorite(id, f);
                Toast.makeText(this, f ? "Favorit" : "Kein Favorit", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) { Toast.makeText(this, "Favorit nicht geändert", Toast.LENGTH_SHORT).show(); }
        });
        // Deletes through MediaLibrary and closes the viewer at once.
        del.setOnClickListener(v -> {
            String id = getIntent().getStringExtra("snapshotId");
            if (id == null) return;
            media.deleteSnapshot(id);
            finish();
        });
        for (Button b : new Button[]{ fav, del }) row.addView(b, cell());
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rp.topMargin = Theme.dp(this, 12);
        root.addView(row, rp);
        setContentView(root);
    }

    /**
     * If decodeFile cannot read the file it returns null, which leaves the view blank with no
     * toast. Exceptions, such as from a null file returned by snapshotFile, end in the toast
     * instead.
     */
    private void load(String id) {
        try {
            File f = media.snapshotFile(id);
            img.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
        } catch (Exception e) {
            Toast.makeText(this, "Foto nicht verfügbar", Toast.LENGTH_SHORT).show();
        }
    }
}
