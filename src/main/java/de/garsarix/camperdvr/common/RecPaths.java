package de.garsarix.camperdvr.common;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/** Recording base-folder selection:
 *  Internal -> getExternalFilesDir(null).
 *  USB      -> the app's files dir on a mounted secondary external volume.
 *              Chosen explicitly via the storage_location setting.
 *
 *  Within the chosen base, the encoder writes into "encoder/". */
public final class RecPaths {
    /**
     * Values read under KEY are "internal" (the default) or "usb"; any other value acts as
     * internal in base().
     */
    public static final String PREF = "native_settings", KEY = "storage_location";

    public static String location(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "internal");
    }

    /** First external volume that is NOT the primary one. Null if none mounted. */
    public static File usbBase(Context c) {
        try {
            // Entries can be null for volumes that are not currently available, so each one is
            // checked.
            File[] ext = c.getExternalFilesDirs(null);
            if (ext != null) for (int i = 1; i < ext.length; i++)
                if (ext[i] != null) return ext[i];      // i=0 is primary internal
        } catch (Exception ig) {}
        return null;
    }

    /** Whether a secondary external volume is currently mounted. */
    public static boolean usbAvailable(Context c) {
        return usbBase(c) != null;
    }

    /** Current configured recording base; falls back to INTERNAL if USB is configured but absent. */
    public static File base(Context c) {
        // The USB setting alone is not enough; the volume must also be mounted right now,
        // otherwise recording goes to internal storage.
        if ("usb".equals(location(c))) {
            File u = usbBase(c);
            if (u != null) return u;
        }
        return c.getExternalFilesDir(null);
    }

    /** <base>/encoder — the directory the encoder writes into. */
    public static File encoderDir(Context c) {
        // Creates the directory on every call; a mkdirs failure is not reported.
        File f = new File(base(c), "encoder"); f.mkdirs(); return f;
    }

    /** Union of encoder dirs on internal + USB, for serving/cleanup across both locations. */
    public static File[] allEncoderDirs(Context c) {
        ArrayList<File> list = new ArrayList<>();
        // Lists internal first, then USB; neither directory is created or checked for existence
        // here.
        File in = c.getExternalFilesDir(null);
        if (in != null) list.add(new File(in, "encoder"));
        File u = usbBase(c);
        if (u != null) list.add(new File(u, "encoder"));
        return list.toArray(new File[0]);
    }
}
