/*
 * Runs the call paths end to end in Robolectric. Each test starts a local SambaPos server on a
 * free loopback port and logs the plugin in through Host. It then rings or screens a call and
 * checks the server's recorded messages against the plugin's log.
 */
package com.dravalia.cid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.telecom.Call;
import android.telecom.ParcelableCall;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import sambapos.SambaPos;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
  final Host h = new Host();
  SambaPos server;

  @Before
  public void login() throws Exception {
    server = new SambaPos(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), "kasa", "1234", "pda");
    // Login arguments are base URL, user, password and client id, matching what the server was
    // built with.
    h.call("login", "[\"http://127.0.0.1:" + server.port() + "\",\"kasa\",\"1234\",\"pda\"]");
  }

  @After
  public void stop() {
    server.stop();
  }

  JSONArray log() throws Exception {
    return new JSONObject(h.call("get", "[]").getMessage()).getJSONArray("log");
  }

  @Test
  public void ringingSendsOnce() throws Exception {
    // Two spellings of one number are rung; the test expects one message carrying +905321234567
    // and one log entry whose test flag is false.
    h.ring("+90 532 123 45 67");
    h.ring("0532 123 45 67");
    assertEquals("[{\"PhoneNumber\":\"+905321234567\"}]", server.messages.toString());
    JSONObject e = log().getJSONObject(0);
    assertTrue(e.getBoolean("ok") && !e.getBoolean("test"));
    assertEquals(1, log().length());
  }

  @Test
  public void ignoredCalls() throws Exception {
    // A six-digit number, and any ring after enabled is set to false, must leave both the server
    // and the log empty.
    h.ring("123456");
    h.call("set", "[{\"base\":\"http://127.0.0.1:" + server.port() + "\",\"enabled\":false}]");
    h.ring("05321234567");
    assertEquals(0, server.messages.size());
    assertEquals(0, log().length());
  }

  @Test
  public void screeningAllowsAndSends() throws Exception {
    ScreenService svc = Robolectric.setupService(ScreenService.class);
    Call.Details d = Call.Details.createFromParcelableCall(new ParcelableCall.ParcelableCallBuilder()
        .setId("1").setHandle(Uri.fromParts("tel", "05321234567", null))
        .setCallDirection(Call.Details.DIRECTION_INCOMING)
        .setChildCallIds(List.of()).setConferenceableCallIds(List.of()).createParcelableCall());
    svc.onScreenCall(d);
    assertFalse(shadowOf(svc).getLastRespondToCallInput().get().getCallResponse().getDisallowCall());
    // The screening path has no pending result to wait on, so this polls up to 100 times at 100
    // ms, about 10 seconds.
    for (int i = 0; i < 100 && server.messages.isEmpty(); i++) Thread.sleep(100);
    assertEquals("[{\"PhoneNumber\":\"+905321234567\"}]", server.messages.toString());
  }
}
