// Stand-in for the head unit's DVR service com.spd.dvr (a device), for the start and the tests:
// keeps the registered callbacks, draws a plain frame per camera onto a preview surface, stops a
// channel on dvrControlCmd(1001, 0, ch) and announces recording files through the file-path callback.
package de.garsarix.camperdvr.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.RemoteException;
import android.view.Surface;

import com.spd.dvr.aidl.IDVRService;
import com.spd.dvr.aidl.IDVRServiceCallback;
import com.spd.dvr.aidl.IDVRServiceFilePathCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class DvrStandIn extends IDVRService.Stub {
    public static final String[] NAMES = {"Front", "Heck", "Links", "Rechts"};
    public static final int[] COLORS = {0xFF1565C0, 0xFF2E7D32, 0xFFF9A825, 0xFFC62828};
    public final List<Integer> previews = new CopyOnWriteArrayList<>();
    public final List<Integer> stopped = new CopyOnWriteArrayList<>();
    public volatile IDVRServiceCallback callback;
    public volatile IDVRServiceFilePathCallback fileCallback;

    /** Makes every bindService of the app reach this stand-in. */
    public static DvrStandIn install(Application app) {
        DvrStandIn s = new DvrStandIn();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.spd.dvr", "com.spd.dvr.DvrService"), s);
        return s;
    }

    @Override public void registerDVRServiceCallback(String pkgName, IDVRServiceCallback cb) { callback = cb; }
    @Override public void registerDVRServiceRecordFilePathCallback(String pkgName, IDVRServiceFilePathCallback cb) { fileCallback = cb; }
    @Override public void unRegisterDVRCallback(String pkgName) { callback = null; }
    @Override public void unRegisterDVRFilePathCallback(String pkgName) { fileCallback = null; }

    @Override public void startPreviewByChannel(int channel, Surface surface) {
        previews.add(channel);
        if (surface == null || !surface.isValid()) return;
        try {
            Canvas c = surface.lockCanvas(null);
            try {
                c.drawColor(COLORS[channel & 3]);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.WHITE);
                p.setTextSize(Math.max(16, c.getHeight() / 8f));
                p.setTextAlign(Paint.Align.CENTER);
                c.drawText(NAMES[channel & 3], c.getWidth() / 2f, c.getHeight() / 2f, p);
            } finally { surface.unlockCanvasAndPost(c); }
        } catch (Exception ignored) {}
    }

    @Override public void dvrControlCmd(int cmd, int arg0, int arg1) { if (cmd == 1001) stopped.add(arg1); }

    /** Announces a new recording file the way the device does. */
    public void announceRecording(String path) throws RemoteException {
        IDVRServiceFilePathCallback cb = fileCallback;
        if (cb != null) cb.onRecordVieoFileChanged(path);
    }
}
