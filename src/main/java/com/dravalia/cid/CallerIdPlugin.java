/*
 * Bridges JavaScript calls to native code. execute picks a branch by action name and reads or
 * writes the preferences file that Sender also uses. Most actions answer with the snapshot built
 * by state. The network actions (scan, login, test) run on the Cordova thread pool and call back
 * once each when they finish. Permission and role requests store their callback in permCb or
 * roleCb, and onRequestPermissionsResult or onActivityResult answers it later when the request
 * code matches.
 */
package com.dravalia.cid;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Cordova plugin: SambaPOS'a telefon numarası gönderim köprüsü. */
public class CallerIdPlugin extends CordovaPlugin {

  /**
   * Request code for the permission dialog; onRequestPermissionsResult ignores results that carry
   * any other code.
   */
  static final int REQ = 7301;
  /**
   * There is one slot for each of the two system dialogs, so a new request replaces whatever
   * callback is already stored.
   */
  private CallbackContext permCb;
  private CallbackContext roleCb;

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext cb) throws JSONException {
    // The lambdas below capture this application context for background work, and it is also used
    // for preferences and system services.
    Context ctx = cordova.getActivity().getApplicationContext();
    final SharedPreferences p = Sender.prefs(ctx);
    switch (action) {
      case "get":
        cb.success(state(ctx));
        return true;
      case "set": {
        JSONObject c = args.optJSONObject(0);
        if (c == null) c = new JSONObject();
        String base = c.optString("base", "").trim();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // Every key is rewritten on each set, so a field missing from the object resets to its
        // default (empty string, enabled true, keep false) instead of keeping its old value.
        p.edit()
            .putString("base", base)
            .putString("user", c.optString("user", ""))
            .putString("pass", c.optString("pass", ""))
            .putString("clientId", c.optString("clientId", "").trim())
            .putString("msgPrefix", c.optString("msgPrefix", ""))
            .putString("device", c.optString("device", "").trim())
            .putBoolean("enabled", c.optBoolean("enabled", true))
            .putBoolean("keep", c.optBoolean("keep", false))
            .apply();
        // The keep-alive service runs only when keep and enabled are both true; any other
        // combination stops it.
        if (c.optBoolean("keep", false) && c.optBoolean("enabled", true)) KeepService.start(ctx);
        else KeepService.stop(ctx);
        cb.success(state(ctx));
        return true;
      }
      case "scan": {
        // The port defaults to 9000 when the first argument is absent or not a number.
        final int port = args.optInt(0, 9000);
        cordova.getThreadPool().execute(() -> {
          JSONObject o = new JSONObject();
          try {
            o.put("myIp", Sender.localIp());
            o.put("servers", Sender.scan(ctx, port));
          } catch (Exception e) {
            // On failure the result still carries an empty servers array (and myIp, if it was
            // already set), and the callback still reports success.
            try { o.put("servers", new JSONArray()); } catch (Exception ignore) {}
          }
          cb.success(o);
        });
        return true;
      }
      case "login": {
        final String base = args.optString(0, "");
        final String user = args.optString(1, "");
        final String pass = args.optString(2, "");
        final String clientId = args.optString(3, "");
        cordova.getThreadPool().execute(() -> {
          // Sender.login stores the credentials before trying them, so they stay saved even when
          // the server rejects them; the refreshed state is attached for the UI.
          JSONObject r = Sender.login(ctx, base, user, pass, clientId);
          try { r.put("state", state(ctx)); } catch (Exception ignore) {}
          cb.success(r);
        });
        return true;
      }
      case "test": {
        final String num = args.optString(0, "");
        // The true flag marks the resulting log entry as a test.
        cordova.getThreadPool().execute(() -> cb.success(Sender.send(ctx, num, true)));
        return true;
      }
      case "clearLog":
        // Resets the log to an empty JSON array, which is the same default that state() and
        // Sender.log parse.
        p.edit().putString("log", "[]").apply();
        cb.success(state(ctx));
        return true;
      case "perms": {
        List<String> need = new ArrayList<>();
        // Only permissions not yet granted are requested; if all are already held, the callback is
        // answered at once and no dialog appears.
        for (String s : wanted())
          if (!cordova.hasPermission(s)) need.add(s);
        if (need.isEmpty()) {
          cb.success(state(ctx));
          return true;
        }
        permCb = cb;
        cordova.requestPermissions(this, REQ, need.toArray(new String[0]));
        return true;
      }
      case "battery":
        try {
          // First asks to exempt this package from battery optimization; if that intent cannot
          // start, it falls back to the general settings list. Success is reported whatever the
          // user chooses.
          Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
              .setData(Uri.parse("package:" + ctx.getPackageName()));
          cordova.getActivity().startActivity(i);
        } catch (Exception e) {
          try {
            cordova.getActivity().startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
          } catch (Exception ignore) {}
        }
        cb.success();
        return true;
      case "role":
        // The call-screening role exists from Android 10 (Q). Below that, or when the role is
        // unavailable or already held, the current state is returned immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          try {
            RoleManager rm = (RoleManager) ctx.getSystemService(Context.ROLE_SERVICE);
            if (rm != null
                && rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
                && !rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
              roleCb = cb;
              cordova.startActivityForResult(
                  this, rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 7302);
              return true;
            }
          } catch (Exception ignore) {}
        }
        cb.success(state(ctx));
        return true;
      case "appSettings":
        try {
          cordova.getActivity().startActivity(
              new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                  .setData(Uri.parse("package:" + ctx.getPackageName())));
        } catch (Exception ignore) {}
        cb.success();
        return true;
      // Returning false tells Cordova the action is not handled.
      default:
        return false;
    }
  }

  /**
   * Notification permission is added only from Android 13 (Tiramisu), where it must be requested
   * at runtime.
   */
  static String[] wanted() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      return new String[] {
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.POST_NOTIFICATIONS
      };
    return new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG };
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] perms, int[] res) throws JSONException {
    // Answers with the new state whatever the grant results are; the caller reads the individual
    // flags from it.
    if (code == REQ && permCb != null) {
      permCb.success(state(cordova.getActivity().getApplicationContext()));
      permCb = null;
    }
  }

  @Override
  public void onActivityResult(int req, int res, Intent data) {
    if (req == 7302 && roleCb != null) {
      roleCb.success(state(cordova.getActivity().getApplicationContext()));
      roleCb = null;
    }
  }

  /**
   * Any exception stops filling the object partway through, so callers may receive a partial
   * snapshot.
   */
  private JSONObject state(Context ctx) {
    SharedPreferences p = Sender.prefs(ctx);
    JSONObject o = new JSONObject();
    try {
      o.put("base", p.getString("base", ""))
          .put("user", p.getString("user", ""))
          .put("pass", p.getString("pass", ""))
          .put("clientId", p.getString("clientId", ""))
          .put("msgPrefix", p.getString("msgPrefix", ""))
          .put("device", p.getString("device", ""))
          .put("enabled", p.getBoolean("enabled", true))
          .put("keep", p.getBoolean("keep", false))
          .put("defaultDevice", Build.MANUFACTURER + " " + Build.MODEL)
          .put("sdk", Build.VERSION.SDK_INT);
      o.put("phone", cordova.hasPermission(Manifest.permission.READ_PHONE_STATE));
      o.put("calllog", cordova.hasPermission(Manifest.permission.READ_CALL_LOG));
      // Below Android 13 notifications need no runtime grant, so notif is reported as true.
      o.put("notif",
          Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
              || cordova.hasPermission(Manifest.permission.POST_NOTIFICATIONS));
      PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      // A missing PowerManager is counted as exempt.
      o.put("battery", pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
      boolean roleAvail = false, role = false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
          RoleManager rm = (RoleManager) ctx.getSystemService(Context.ROLE_SERVICE);
          if (rm != null) {
            roleAvail = rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING);
            role = rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
          }
        } catch (Exception ignore) {}
      }
      o.put("roleAvail", roleAvail).put("role", role);
      // connected only means a server base is stored; it does not show that a login succeeded.
      o.put("connected", !p.getString("base", "").isEmpty());
      // A stored log that fails to parse throws here and leaves the log key out.
      o.put("log", new JSONArray(p.getString("log", "[]")));
    } catch (Exception ignored) {}
    return o;
  }
}
