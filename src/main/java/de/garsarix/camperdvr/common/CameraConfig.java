/*
 * Stores per-channel labels and mirror/rotation settings in a private preferences file under keys
 * such as "ch2pos", "ch2mh", "ch2mv" and "ch2rot"; unset channels read back as label "Kanal <n>",
 * no mirroring and rotation 0.
 */
package de.garsarix.camperdvr.common;

import android.content.Context;
import android.content.SharedPreferences;

/** Per-channel display labels and mirror/rotation transforms. */
public class CameraConfig {

  public static final String[] POS = {"Unzugeordnet", "Front", "Heck", "Links", "Rechts"};
  private final SharedPreferences p;

  public CameraConfig(Context c) {
    p = c.getSharedPreferences("camera-config", Context.MODE_PRIVATE);
  }

  public String label(int ch) {
    return p.getString("ch" + ch + "pos", "Kanal " + ch);
  }

  public void setLabel(int ch, String l) {
    p.edit().putString("ch" + ch + "pos", l).apply();
  }

  public boolean mirrorH(int ch) {return p.getBoolean("ch"+ch+"mh", false);}
  public boolean mirrorV(int ch) {return p.getBoolean("ch"+ch+"mv", false);}
  public int rotation(int ch)    {return p.getInt("ch"+ch+"rot", 0);}
  /**
   * One editor and one apply() write all three values together, so readers see either the old or
   * the new transform, never a mix.
   */
  public void setTransform(int ch, boolean mh, boolean mv, int rot) {
    p.edit().putBoolean("ch"+ch+"mh", mh).putBoolean("ch"+ch+"mv", mv)
            .putInt("ch"+ch+"rot", rot).apply();
  }
}
