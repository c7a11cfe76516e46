/*
 * Holds one plugin, activity and call receiver for a test's whole life, so state set by one call
 * is seen by later calls and rings. call drives the plugin, then answers every screen it opened
 * with approval before reading the first callback result. ring waits until the receiver finishes.
 * run replays a calls file through these same two methods.
 */
package com.dravalia.cid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import androidx.appcompat.app.AppCompatActivity;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Örnek ev sahibi, Cordova'nın yerine: gerçek CordovaInterfaceImpl bir Robolectric AppCompatActivity
 * üzerinde, eklenti PluginManager'ın yaptığı gibi başlatılır. Çağrı dosyasının her satırı
 * ("EYLEM JSON-ARGÜMANLAR" ya da "ring NUMARA") çalıştırılır, geri çağrı sonuçları yazılır.
 * Çalıştırma: mvn -o -q test -Dtest=Host -Dcalls=DOSYA
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
  final Application app = RuntimeEnvironment.getApplication();
  final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
  final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
  final CallerIdPlugin plugin = new CallerIdPlugin();
  final CallReceiver receiver = new CallReceiver();
  final RoleManager roles = app.getSystemService(RoleManager.class);
  /** Eklentinin başlattığı ekranlar. */
  final List<Intent> started = new ArrayList<>();

  public Host() {
    plugin.privateInitialize("CallerId", cordova, null, new CordovaPreferences());
    // Android, eklentinin manifestindeki alıcıyı ve bu telefonda arama filtreleme rolünü sunar.
    app.registerReceiver(receiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED), Context.RECEIVER_EXPORTED);
    shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
  }

  /** cordova.exec gibi; izin ve rol sorularına kullanıcı "evet" der. -> ilk geri çağrı sonucu */
  PluginResult call(String action, String args) throws Exception {
    // A blocking queue lets a result sent from another thread still reach the poll below.
    BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
    CallbackContext cb = new CallbackContext(action, null) {
      @Override
      public void sendPluginResult(PluginResult r) {
        results.add(r);
      }
    };
    // A false return from execute is reported the way Cordova reports an unknown action.
    if (!plugin.execute(action, args, cb)) return new PluginResult(PluginResult.Status.INVALID_ACTION);
    // Drains every activity the plugin started until none remain, so several permission or role
    // requests in one action are each answered.
    for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
      started.add(i.intent);
      System.out.println("  ekran: " + i.intent.getAction() + " " + i.intent.getData());
      String[] perms = i.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
      if (perms != null) {
        shadowOf(app).grantPermissions(perms);
        // Permissions are granted in the shadow first, so later permission checks agree with the
        // result passed here.
        cordova.onRequestPermissionsResult(i.requestCode, perms, new int[perms.length]); // hepsi PERMISSION_GRANTED
        continue;
      }
      // A negative request code means no result is expected, so nothing is delivered back.
      if (i.requestCode < 0) continue;
      String role = i.intent.getStringExtra(Intent.EXTRA_ROLE_NAME);
      if (role != null) shadowOf(roles).addHeldRole(role);
      // The role is marked held before RESULT_OK arrives, so the plugin finds it held when it
      // checks.
      cordova.onActivityResult(i.requestCode, Activity.RESULT_OK, null);
    }
    // Waits at most 40 seconds; null means the plugin never answered, which run prints as no
    // reply.
    return results.poll(40, TimeUnit.SECONDS);
  }

  /** Android gibi: çalan aramanın PHONE_STATE yayını; alıcının işi bitene kadar bekler. */
  void ring(String number) throws Exception {
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
        .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    // Idling the main looper delivers the broadcast so onReceive runs. The future completes when
    // the receiver calls finish on its pending result, waiting up to 30 seconds.
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().get(30, TimeUnit.SECONDS);
  }

  /** Sender.scan yalnız testin ağ ad alanında (10.77.0.0/24) çalışmalı. */
  static boolean inTestNet() {
    String ip = Sender.localIp();
    return ip != null && ip.startsWith("10.77.0.");
  }

  @Test
  public void run() throws Exception {
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      // Splits at the first whitespace into action and rest, e.g. "ring 0532 123 45 67" gives ring
      // and "0532 123 45 67".
      String[] w = line.trim().split("\\s+", 2);
      if (w[0].isEmpty() || w[0].startsWith("#")) continue;
      System.out.println(line);
      if (w[0].equals("ring")) ring(w[1]);
      else if (w[0].equals("scan") && !inTestNet()) System.out.println("  scan yalnız test ağ ad alanında çalışır");
      else {
        PluginResult r = call(w[0], w.length > 1 ? w[1] : "[]");
        // getStatus gives the ordinal, so values() turns it back into the status name.
        System.out.println(r == null ? "  yanıt yok" : "  " + PluginResult.Status.values()[r.getStatus()] + " " + r.getMessage());
      }
    }
  }
}
