/*
 * Called for each screened call, it lets the call through and, for incoming calls with a number
 * Sender.firstTime accepts, sends the number on a new thread.
 */
package com.dravalia.cid;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;

/** Arama filtreleme rolüyle: gelen aramayı engellemez, numarasını SambaPOS'a gönderir. */
public class ScreenService extends CallScreeningService {
  @Override
  public void onScreenCall(Call.Details details) {
    respondToCall(details, new CallResponse.Builder().build());
    // getCallDirection exists only from Android 10, so on older versions every screened call goes
    // on to the send.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && details.getCallDirection() != Call.Details.DIRECTION_INCOMING) return;
    Uri handle = details.getHandle();
    final String number = handle == null ? null : handle.getSchemeSpecificPart();
    if (number == null || !Sender.firstTime(this, number)) return;
    final Context app = getApplicationContext();
    new Thread(() -> Sender.send(app, number, false)).start();
  }
}
