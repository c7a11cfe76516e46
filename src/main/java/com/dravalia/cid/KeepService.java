/*
 * Runs as a foreground service with an ongoing low-importance notification. Callers use the static
 * start and stop helpers, and onStartCommand posts that notification each time the service is
 * started.
 */
package com.dravalia.cid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/** Uygulamayı ön planda tutar: arama gelince numara gecikmeden gönderilsin. */
public class KeepService extends Service {
  static final String CHANNEL = "cid_keep";

  public static void start(Context ctx) {
    Intent i = new Intent(ctx, KeepService.class);
    // From Android 8, a service started with startForegroundService must call startForeground
    // shortly after, which onStartCommand does.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
    else ctx.startService(i);
  }

  public static void stop(Context ctx) {
    ctx.stopService(new Intent(ctx, KeepService.class));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel(CHANNEL, "Arayan numara", NotificationManager.IMPORTANCE_LOW));
      b = new Notification.Builder(this, CHANNEL);
    } else {
      b = new Notification.Builder(this);
    }
    startForeground(1, b.setSmallIcon(android.R.drawable.stat_sys_phone_call)
        .setContentTitle("Arayan numara")
        .setContentText("Gelen aramalar SambaPOS'a gönderiliyor")
        .setOngoing(true)
        .build());
    // START_STICKY lets the system restart the service after killing it; that restart may pass a
    // null intent, which onStartCommand never reads.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
