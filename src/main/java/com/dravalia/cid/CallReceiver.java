/*
 * On a ringing phone-state broadcast with a number that Sender.firstTime accepts, sends the number
 * through Sender.send on a background thread.
 */
package com.dravalia.cid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/** Telefon çalınca (PHONE_STATE) arayan numarayı SambaPOS'a gönderir. */
public class CallReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    if (!TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) return;
    final String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
    if (number == null || !Sender.firstTime(ctx, number)) return;
    // goAsync keeps the broadcast open after onReceive returns, and finish runs in finally so it
    // is released even if send throws.
    final PendingResult pr = goAsync();
    final Context app = ctx.getApplicationContext();
    new Thread(() -> {
      try {
        Sender.send(app, number, false);
      } finally {
        pr.finish();
      }
    }).start();
  }
}
