/*
 * Checks the plugin's settings and screen-opening actions through Host, reading the JSON that each
 * action returns as its message.
 */
package com.dravalia.cid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
  final Host h = new Host();

  JSONObject call(String action, String args) throws Exception {
    return new JSONObject(h.call(action, args).getMessage());
  }

  @Test
  public void setThenGet() throws Exception {
    call("set", "[{\"base\":\" http://10.0.0.5:9000// \",\"user\":\"kasa\",\"pass\":\"1\",\"clientId\":\" pda \","
        + "\"msgPrefix\":\"M\",\"device\":\" Tel \",\"enabled\":false}]");
    JSONObject s = call("get", "[]");
    assertEquals("http://10.0.0.5:9000", s.getString("base"));
    assertEquals("kasa 1 pda M Tel false false", String.join(" ", s.getString("user"), s.getString("pass"),
        s.getString("clientId"), s.getString("msgPrefix"), s.getString("device"), "" + s.getBoolean("enabled"), "" + s.getBoolean("keep")));
    assertTrue(s.getBoolean("connected"));
  }

  @Test
  public void keepStartsAndStopsService() throws Exception {
    call("set", "[{\"keep\":true}]");
    Intent i = shadowOf(h.app).getNextStartedService();
    assertEquals(KeepService.class.getName(), i.getComponent().getClassName());
    // Host does not run started services, so the test builds one from the recorded intent and runs
    // onStartCommand to check the notification is ongoing.
    KeepService svc = Robolectric.buildService(KeepService.class, i).create().startCommand(0, 1).get();
    assertTrue((shadowOf(svc).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // Disabling while keep stays true is expected to stop the service and start no new one.
    call("set", "[{\"keep\":true,\"enabled\":false}]");
    assertEquals(KeepService.class.getName(), shadowOf(h.app).getNextStoppedService().getComponent().getClassName());
    assertNull(shadowOf(h.app).getNextStartedService());
  }

  @Test
  public void clearLog() throws Exception {
    // Writes a log entry directly through Sender, bypassing the plugin, to give clearLog something
    // to remove.
    Sender.log(h.app, "5321234567", true, "x", true);
    assertEquals(1, call("get", "[]").getJSONArray("log").length());
    assertEquals(0, call("clearLog", "[]").getJSONArray("log").length());
  }

  @Test
  public void perms() throws Exception {
    JSONObject s = call("perms", "[]");
    // One permission request is expected to ask for three permissions; all report true because
    // Host grants everything.
    assertEquals(3, h.started.get(0).getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).length);
    assertTrue(s.getBoolean("phone") && s.getBoolean("calllog") && s.getBoolean("notif"));
  }

  @Test
  public void role() throws Exception {
    // The role starts out not held; Host marks it held when the plugin requests it.
    assertFalse(call("get", "[]").getBoolean("role"));
    JSONObject s = call("role", "[]");
    assertEquals(RoleManager.ROLE_CALL_SCREENING, h.started.get(0).getStringExtra(Intent.EXTRA_ROLE_NAME));
    assertTrue(s.getBoolean("role"));
  }

  @Test
  public void settingsScreens() throws Exception {
    h.call("battery", "[]");
    h.call("appSettings", "[]");
    String pkg = "package:" + h.app.getPackageName();
    // Screens are checked in start order, each with a package: URI of this app.
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " " + pkg, h.started.get(0).getAction() + " " + h.started.get(0).getData());
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " " + pkg, h.started.get(1).getAction() + " " + h.started.get(1).getData());
  }
}
