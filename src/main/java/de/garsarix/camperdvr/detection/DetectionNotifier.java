/*
 * Posts local notifications for detection events on one channel, which the constructor registers
 * with the system.
 */
package de.garsarix.camperdvr.detection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class DetectionNotifier {
    private final Context ctx; private static final String CH="local-ai-events";
    public DetectionNotifier(Context c){ctx=c.getApplicationContext();NotificationChannel ch=new NotificationChannel(CH,"Lokale KI-Ereignisse",NotificationManager.IMPORTANCE_DEFAULT);ch.setDescription("Lokale Camper-DVR Erkennungsereignisse");((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);}
    /**
     * The notification id comes from the event id's hash, so posting the same event again replaces
     * its notification. Failures are ignored, so event creation does not depend on them.
     */
    public void notifyEvent(String id,String title,String body){try{Notification.Builder b=new Notification.Builder(ctx,CH);b.setSmallIcon(android.R.drawable.ic_menu_camera).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setAutoCancel(true).setWhen(System.currentTimeMillis()).setShowWhen(true);((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(Math.abs(id.hashCode()),b.build());}catch(Exception ignored){}}
}
