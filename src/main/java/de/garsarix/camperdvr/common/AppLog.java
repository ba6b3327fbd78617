/*
 * Timestamps each message, mirrors it to Android's Log, appends it to an in-memory buffer and
 * passes the whole buffer to an optional listener; every static method locks the class.
 */
package de.garsarix.camperdvr.common;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Tiny pragmatic logging facade: captures logs for diagnostics and mirrors them to Android Log. */
public class AppLog {
    private static final StringBuilder logBuffer = new StringBuilder();
    private static Listener listener;

    public interface Listener { void onLog(String line); }

    public static synchronized String dump(){ return logBuffer.toString(); }

    public static synchronized void i(String msg) {
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());

        String line = time + " " + msg;

        Log.i("CamperDvr", line);

        logBuffer.append(line).append('\n');

        // The listener gets all text logged so far, not just this line, and runs while the class
        // lock is held.
        if (listener != null) listener.onLog(logBuffer.toString());
    }

    public static synchronized void setListener(Listener l){ listener = l; }
}
