/*
 * Broadcast receiver that triggers a DetectionEngine test on a background thread and logs the
 * boolean result.
 */
package de.garsarix.camperdvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.garsarix.camperdvr.detection.DetectionEngine;

/** Manueller Testauslöser der DetectionEngine: mit Extra "event" wird
 *  testVideo(event) ausgeführt, sonst testTelegram(); das Ergebnis geht ins Log. */
public class TgTestReceiver extends BroadcastReceiver {
    @Override public void onReceive(final Context ctx, Intent intent) {
        final String event = intent.getStringExtra("event");
        // goAsync keeps the broadcast alive after onReceive returns. The thread calls finish after
        // logging, and exceptions are caught, so finish is always reached.
        final PendingResult pr = goAsync();
        new Thread(new Runnable() { @Override public void run() {
            boolean ok = false;
            try {
                // An empty "event" extra counts as absent and selects testTelegram. ok stays false
                // if either call throws.
                ok = (event != null && event.length() > 0)
                        ? DetectionEngine.get(ctx).testVideo(event)
                        : DetectionEngine.get(ctx).testTelegram();
            } catch (Throwable ignored) {}
            Log.i("TgTest", "result=" + ok + (event != null ? " event=" + event : ""));
            try { pr.finish(); } catch (Exception ignored) {}
        }}).start();
    }
}
