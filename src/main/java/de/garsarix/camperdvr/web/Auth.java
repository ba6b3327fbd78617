package de.garsarix.camperdvr.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

/** Web-UI admin token in prefs "web_auth"; a random one is made on first use. Never logged. */
public class Auth {
    private final SharedPreferences prefs;

    public Auth(Context ctx) {
        prefs = ctx.getApplicationContext().getSharedPreferences("web_auth", Context.MODE_PRIVATE);
    }

    public synchronized String token() {
        String t = prefs.getString("token", null);
        if (t == null || t.isEmpty()) {
            byte[] b = new byte[12];
            new SecureRandom().nextBytes(b);
            t = Base64.encodeToString(b, Base64.NO_WRAP | Base64.URL_SAFE);   // also goes into ?token=
            prefs.edit().putString("token", t).apply();
        }
        return t;
    }

    /** A blank token changes nothing. */
    public synchronized void setAdminToken(String token) {
        String t = token == null ? "" : token.trim();
        if (!t.isEmpty()) prefs.edit().putString("token", t).apply();
    }

    boolean check(String given) {
        if (given == null) return false;
        return MessageDigest.isEqual(given.getBytes(), token().getBytes());
    }
}
