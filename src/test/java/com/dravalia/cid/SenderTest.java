/*
 * Tests login, sending and server scanning against a local SambaPos server, each test starting its
 * own server and driving the plugin through Host.
 */
package com.dravalia.cid;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sambapos.SambaPos;

@RunWith(RobolectricTestRunner.class)
public class SenderTest {
  final Host h = new Host();
  SambaPos server;

  String start(String... clients) throws Exception {
    server = new SambaPos(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), "kasa", "1234", clients);
    return "http://127.0.0.1:" + server.port() + "/";
  }

  JSONObject call(String action, String args) throws Exception {
    return new JSONObject(h.call(action, args).getMessage());
  }

  JSONObject login(String pass, String clientId) throws Exception {
    // The server accepts three client ids, one given as id:secret, which the constructor splits at
    // the colon.
    return call("login", "[\"" + start("pda", "pmpos:test", "mobile") + "\",\"kasa\",\"" + pass + "\",\"" + clientId + "\"]");
  }

  @After
  public void stop() {
    if (server != null) server.stop();
  }

  @Test
  public void login() throws Exception {
    JSONObject r = login("1234", "pmpos:test");
    assertTrue(r.getBoolean("ok"));
    assertTrue(r.getJSONObject("state").getBoolean("connected"));
  }

  @Test
  public void loginRefused() throws Exception {
    // A wrong password gets invalid_grant from the server, expected back as a refused-login
    // message.
    JSONObject r = login("yanlış", "pda");
    assertFalse(r.getBoolean("ok"));
    assertTrue(r.getString("message").startsWith("SambaPOS girişi reddedildi"));
  }

  @Test
  public void blankClientIdTriesCandidates() throws Exception {
    String base = start("mobile");
    // With a blank client id and a server that knows only mobile, login should succeed and report
    // mobile as the id used.
    JSONObject r = call("login", "[\"" + base + "\",\"kasa\",\"1234\",\"\"]");
    assertTrue(r.getBoolean("ok"));
    assertEquals("mobile", r.getString("clientId"));
  }

  @Test
  public void testSendsNumber() throws Exception {
    login("1234", "pda");
    // The spaced, bracketed number is expected to arrive as +905321234567 and be logged with its
    // test flag set.
    assertTrue(call("test", "[\"0 (532) 123 45 67\"]").getBoolean("ok"));
    assertEquals("[{\"PhoneNumber\":\"+905321234567\"}]", server.messages.toString());
    JSONObject e = call("get", "[]").getJSONArray("log").getJSONObject(0);
    assertTrue(e.getBoolean("ok") && e.getBoolean("test"));
  }

  @Test
  public void testWithoutServer() throws Exception {
    // Without a prior login the test action fails, and its message is stored as the log entry's m
    // field.
    JSONObject r = call("test", "[\"05321234567\"]");
    assertFalse(r.getBoolean("ok"));
    assertTrue(r.getString("message").contains("sunucusu seçilmedi"));
    assertEquals(r.getString("message"), call("get", "[]").getJSONArray("log").getJSONObject(0).getString("m"));
  }

  @Test
  public void forgottenTokenIsRenewed() throws Exception {
    login("1234", "pda");
    // With its tokens cleared, the server answers the next GraphQL call with 401; one message must
    // still arrive, so a new token has to be obtained.
    server.tokens.clear();
    assertTrue(call("test", "[\"5321234567\"]").getBoolean("ok"));
    assertEquals(1, server.messages.size());
  }

  @Test
  public void scanFindsServer() throws Exception {
    String ip = Sender.localIp();
    assertTrue("ağ ad alanı dışında: " + ip, Host.inTestNet());
    server = new SambaPos(new InetSocketAddress(InetAddress.getByName(ip), 0), "kasa", "1234", "pda");
    JSONObject r = call("scan", "[" + server.port() + "]");
    assertEquals(ip, r.getString("myIp"));
    assertEquals("[\"" + ip + "\"]", r.getJSONArray("servers").toString());
  }
}
