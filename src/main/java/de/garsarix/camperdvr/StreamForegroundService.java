/*
 * Foreground service that keeps the web UI server alive. Each start command posts ongoing
 * notification 42 and starts the shared SimpleWebServer on port 18443, using the bind choice from
 * NetInfo.chooseBind("all", null), unless it already reports running. START_STICKY asks the system
 * to recreate the service after it is killed.
 */
package de.garsarix.camperdvr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.web.NetInfo;
import de.garsarix.camperdvr.web.SimpleWebServer;

public class StreamForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }
    public static void start(Context context) {
        try {
            context.startForegroundService(new Intent(context, StreamForegroundService.class));
        } catch (Exception ignored) {}
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notif();
        try {
            // WebUI-Server auf Port 18443 starten, falls er noch nicht läuft
            SimpleWebServer ws = SimpleWebServer.get(getApplicationContext());
            // The running() check means repeated start commands do not rebind the port.
            if (!ws.running()) ws.start(NetInfo.chooseBind("all", null), 18443);
        } catch (Throwable t) { AppLog.i("web host err " + t); }
        return START_STICKY;
    }
    private void notif() {
        try {
            NotificationChannel ch = new NotificationChannel("stream", "Camper DVR", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
            Notification.Builder b = new Notification.Builder(this, "stream");
            PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, CamperDvrActivity.class), PendingIntent.FLAG_IMMUTABLE);
            b.setContentTitle("Camper DVR aktiv")
                    .setContentText("WebUI aktiv")
                    .setSmallIcon(android.R.drawable.presence_video_online)
                    .setOngoing(true).setContentIntent(pi);
            // notif() runs before the server start so the foreground requirement of
            // startForegroundService is met first.
            startForeground(42, b.build());
        } catch (Throwable t) { AppLog.i("stream notif err " + t); }
    }
}
