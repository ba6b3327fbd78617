/*
 * Restarts the app's background services after a boot, a quick-boot power-on or an update of this
 * package, each one only if its own stored setting or check allows it.
 */
package de.garsarix.camperdvr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.garsarix.camperdvr.bridge.CamBridgeService;
import de.garsarix.camperdvr.newt.NewtService;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent in) {
    if (in == null) return;
    String a = in.getAction();
    if (a == null) return;
    boolean boot = a.equals(Intent.ACTION_BOOT_COMPLETED) || a.equals("android.intent.action.QUICKBOOT_POWERON") || a.equals(Intent.ACTION_MY_PACKAGE_REPLACED);
    if (boot) {
      // Each start has its own try, so one failing service does not stop the later ones; web
      // streaming defaults to on and the camera bridge to off.
      try { if (ctx.getSharedPreferences("native_settings", Context.MODE_PRIVATE).getBoolean("auto_web_on_open", true)) StreamForegroundService.start(ctx); } catch (Exception ignored) {}
      try { if (RecordingService.enabled(ctx)) RecordingService.start(ctx); } catch (Exception ignored) {}
      try { if (ctx.getSharedPreferences("cam_bridge", Context.MODE_PRIVATE).getBoolean("autostart", false)) CamBridgeService.start(ctx); } catch (Exception ignored) {}
      try { if (NewtService.shouldRun(ctx)) NewtService.start(ctx); } catch (Exception ignored) {}
    }
  }
}
