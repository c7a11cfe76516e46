/*
 * Talks to the POS server over HTTP. getToken obtains a password-grant token from {base}/Token and
 * caches it in preferences, and broadcast wraps a message in a GraphQL mutation posted to
 * {base}/api/graphql with that token. send turns a caller number into such a message and records
 * the outcome in a capped log. login saves the connection settings and forces a fresh token. scan
 * probes every host of the local x.y.z.* range to find servers. All state lives in one private
 * preferences file shared with the plugin, and firstTime suppresses a repeated number within 30
 * seconds.
 */
package com.dravalia.cid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SambaPOS'a web istemcisi gibi bağlanır:
 *  • POST {base}/Token   (x-www-form-urlencoded: grant_type, client_id, username, password)
 *  • POST {base}/api/graphql  (mutation postBroadcastMessage, Bearer token)
 * Sunucuyu ağda otomatik bulur.
 */
public class Sender {
  /**
   * Name of the preferences file that holds the settings, the token cache, the duplicate-check
   * state and the log.
   */
  static final String PREF = "ensari_scid";
  static final String DEF_USER = "pda";
  /**
   * getToken falls back to DEF_USER or DEF_PASS when the stored user or password is empty.
   */
  static final String DEF_PASS = "CHANGE_ME";
  // client_id adayları ("id" veya "id:secret"). Öndeki öncelikli.
  static final String[] CLIENT_IDS = {
    "pda", "PDA", "EnsariGarson", "pmpos:test", "pmpos", "graphiql",
    "mobile", "garson", "tablet", "SambaPOS", "sambapos", "samba", "api", "client", "gql"
  };

  // ---------- küçük yardımcılar ----------
  public static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
  }

  public static String digits(String s) {
    StringBuilder b = new StringBuilder();
    // Keeps only ASCII digits, and null gives "": "0 (555) 000-11-22" becomes "05550001122".
    if (s != null) for (char ch : s.toCharArray()) if (ch >= '0' && ch <= '9') b.append(ch);
    return b.toString();
  }

  /** Aynı numara son 30 sn içinde işlenmediyse true döner. */
  public static synchronized boolean firstTime(Context ctx, String number) {
    SharedPreferences p = prefs(ctx);
    // When sending is disabled, every number is treated as already handled, so nothing is sent.
    if (!p.getBoolean("enabled", true)) return false;
    String d = digits(number);
    long now = System.currentTimeMillis();
    // Fewer than seven digits, including empty or hidden numbers, are rejected.
    if (d.length() < 7) return false;
    // Only the last ten digits are compared, so "905550001122" and "05550001122" both become
    // "5550001122" and count as the same caller.
    String k = d.length() > 10 ? d.substring(d.length() - 10) : d;
    // lastAt changes only when a number is accepted, so repeats during the window do not extend
    // it; it counts from the first accepted call.
    if (k.equals(p.getString("lastNum", "")) && (now - p.getLong("lastAt", 0)) < 30_000) return false;
    // commit: senkron yazılır
    p.edit().putString("lastNum", k).putLong("lastAt", now).commit();
    return true;
  }

  /** SambaPOS API'sinin beklediği biçim: +90 + son 10 rakam. */
  static String formatPhone(String number) {
    String d = digits(number);
    // Shorter inputs are not padded: "12345" gives "+9012345".
    if (d.length() > 10) d = d.substring(d.length() - 10);
    return "+90" + d;
  }

  // ---------- HTTP ----------
  /** -> {status(int; 0=ağ hatası), body(String)} */
  static Object[] http(String method, String url, String contentType, byte[] body, String bearer, int connect, int read) {
    HttpURLConnection con = null;
    try {
      con = (HttpURLConnection) new URL(url).openConnection();
      con.setConnectTimeout(connect);
      con.setReadTimeout(read);
      con.setRequestMethod(method);
      // Redirects are not followed, so a 3xx comes back with its own status and body.
      con.setInstanceFollowRedirects(false);
      if (contentType != null) con.setRequestProperty("Content-Type", contentType);
      if (bearer != null) con.setRequestProperty("Authorization", "Bearer " + bearer);
      if (body != null) {
        con.setDoOutput(true);
        OutputStream os = con.getOutputStream();
        os.write(body);
        os.close();
      }
      int code = con.getResponseCode();
      // For 400 and above, getInputStream would throw, so the error stream is read instead; it may
      // be null, which read turns into "".
      InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
      return new Object[] { code, read(is) };
    } catch (Exception e) {
      // Any failure, including timeouts and malformed URLs, becomes status 0 with the exception's
      // class name and message as the body.
      return new Object[] { 0, e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "") };
    } finally {
      if (con != null) con.disconnect();
    }
  }

  static String read(InputStream is) throws Exception {
    if (is == null) return "";
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
    is.close();
    return new String(bo.toByteArray(), StandardCharsets.UTF_8);
  }

  static String form(String... kv) {
    StringBuilder b = new StringBuilder();
    try {
      // Arguments are key/value pairs: an odd trailing key is dropped, null values become empty,
      // and both sides are URL-encoded.
      for (int i = 0; i + 1 < kv.length; i += 2) {
        if (b.length() > 0) b.append('&');
        b.append(URLEncoder.encode(kv[i], "UTF-8")).append('=').append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], "UTF-8"));
      }
    } catch (Exception ignored) {}
    return b.toString();
  }

  static String trimUrl(String s) {
    s = s == null ? "" : s.trim();
    while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
    return s;
  }

  static String shorten(String s) {
    if (s == null) return "";
    s = s.trim();
    // Caps error text at 140 characters plus an ellipsis so that log and UI messages stay short.
    return s.length() > 140 ? s.substring(0, 140) + "…" : s;
  }

  // ---------- Token ----------
  /** clientId "id:secret" biçiminde olabilir. Önbellekli. */
  static String getToken(Context ctx, boolean force) {
    SharedPreferences p = prefs(ctx);
    String base = p.getString("base", "").trim();
    String user = p.getString("user", "");
    if (user.isEmpty()) user = DEF_USER;
    String pass = p.getString("pass", "");
    if (pass.isEmpty()) pass = DEF_PASS;
    String clientId = p.getString("clientId", "").trim();
    // With no base stored, it returns null without any network call.
    if (base.isEmpty()) return null;

    // önbellek (aynı sunucu için, süresi dolmamış)
    if (!force) {
      String tok = p.getString("tok", "");
      long exp = p.getLong("tokExp", 0);
      // The cached token is reused only if it is non-empty, unexpired and issued for the same
      // base; force skips this check.
      if (!tok.isEmpty() && exp > System.currentTimeMillis() && base.equals(p.getString("tokBase", "")))
        return tok;
    }

    List<String> list = new ArrayList<>();
    // A stored client id is the only candidate; otherwise the built-in list is tried in order.
    if (!clientId.isEmpty()) list.add(clientId);
    else for (String c : CLIENT_IDS) list.add(c);

    for (String cid : list) {
      int k = cid.indexOf(':');
      // Splits at the first colon; a colon at index 0 does not count, so the whole string is then
      // used as the id.
      String id = k > 0 ? cid.substring(0, k) : cid;
      String secret = k > 0 ? cid.substring(k + 1) : null;
      String f = secret != null
          ? form("grant_type", "password", "client_id", id, "client_secret", secret, "username", user, "password", pass)
          : form("grant_type", "password", "client_id", id, "username", user, "password", pass);
      Object[] r = http("POST", base + "/Token", "application/x-www-form-urlencoded",
          f.getBytes(StandardCharsets.UTF_8), null, 10000, 12000);
      int code = (int) r[0];
      String txt = (String) r[1];
      if (code == 200) {
        try {
          JSONObject j = new JSONObject(txt);
          String at = j.optString("access_token", "");
          if (!at.isEmpty()) {
            // Expiry is set 120 s early but never below 60 s: expires_in 3600 gives 3480 s,
            // expires_in 100 gives 60 s, and a missing field counts as 3600.
            long exp = System.currentTimeMillis() + Math.max(60, j.optLong("expires_in", 3600) - 120) * 1000L;
            // The candidate that worked is saved as clientId, so later token requests try it alone
            // instead of the whole list.
            p.edit()
                .putString("tok", at)
                .putLong("tokExp", exp)
                .putString("tokBase", base)
                .putString("clientId", cid)
                .apply();
            return at;
          }
        } catch (Exception ignored) {}
      }
      // client_id uymazsa (invalid_client) sıradakini dene; başka hataysa uğraşma
      boolean invalidClient = false;
      // This check also runs after a 200 without a usable access_token, and after network failures
      // (status 0, non-JSON body); both end the search with null.
      try { invalidClient = "invalid_client".equals(new JSONObject(txt).optString("error")); } catch (Exception ignored) {}
      if (!invalidClient) return null;
    }
    return null;
  }

  /** -> {status,body}; token alınamazsa {-1,"token"}. */
  static Object[] broadcast(Context ctx, String message, boolean forceToken) {
    String base = prefs(ctx).getString("base", "").trim();
    String tok = getToken(ctx, forceToken);
    // -1 with "token" marks an authentication failure, which send tells apart from the network
    // failure status 0.
    if (tok == null) return new Object[] { -1, "token" };
    // The message is escaped twice, first as a GraphQL string literal and then with the whole
    // query as a JSON string, so a quote in it becomes \" and then \\\" in the body.
    String query = "mutation m {postBroadcastMessage(message:\"" + jsonEsc(message) + "\"){message}}";
    String body = "{\"query\":\"" + jsonEsc(query) + "\"}";
    return http("POST", base + "/api/graphql", "application/json; charset=utf-8",
        body.getBytes(StandardCharsets.UTF_8), tok, 8000, 10000);
  }

  static String jsonEsc(String s) {
    StringBuilder b = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Only quote, backslash, newline, carriage return and tab are escaped; every other character
      // is copied as it is.
      if (c == '"' || c == '\\') b.append('\\').append(c);
      else if (c == '\n') b.append("\\n");
      else if (c == '\r') b.append("\\r");
      else if (c == '\t') b.append("\\t");
      else b.append(c);
    }
    return b.toString();
  }

  /** -> {ok,message} */
  public static JSONObject send(Context ctx, String number, boolean test) {
    SharedPreferences p = prefs(ctx);
    JSONObject out = new JSONObject();
    try {
      String base = p.getString("base", "").trim();
      if (base.isEmpty()) {
        out.put("ok", false).put("message", "SambaPOS sunucusu seçilmedi. \"Sunucu bul\" ile bağlanın.");
        log(ctx, number, false, out.optString("message"), test);
        return out;
      }
      String msg = "{\"PhoneNumber\":\"" + formatPhone(number) + "\"}";
      Object[] r = broadcast(ctx, msg, false);
      if ((int) r[0] == 401) r = broadcast(ctx, msg, true); // token eski olabilir -> yenile, 1 kez
      int code = (int) r[0];
      String txt = (String) r[1];
      // Success needs status 200, a body mentioning postBroadcastMessage, and either no "errors"
      // key or the exact text "errors": null with that spacing.
      boolean gqlErrNull = txt != null && txt.contains("\"errors\": null");
      if (code == -1 && "token".equals(txt)) {
        out.put("ok", false).put("message", "SambaPOS girişi başarısız (bağlantı kullanıcısı/şifre ya da uygulama kimliği).");
      } else if (code == 0) {
        out.put("ok", false).put("message", "SambaPOS'a ulaşılamadı. " + shorten(txt));
      } else if (code == 200 && txt != null && txt.contains("postBroadcastMessage")
          && (gqlErrNull || !txt.contains("\"errors\""))) {
        out.put("ok", true).put("message", "SambaPOS'a iletildi");
        log(ctx, number, true, "SambaPOS'a iletildi", test);
        return out;
      } else {
        out.put("ok", false).put("message", "HTTP " + code + " · " + shorten(txt));
      }
      // Every failure branch logs here, while success logged and returned above; the exception
      // path below does not log.
      log(ctx, number, false, out.optString("message"), test);
    } catch (Exception e) {
      // A null exception message is reported as the text "null".
      try { out.put("ok", false).put("message", String.valueOf(e.getMessage())); } catch (Exception ignore) {}
    }
    return out;
  }

  // ---------- Bağlan ----------
  /** Sunucuyu, kullanıcı bilgisini ve client_id'yi kaydedip gerçekten giriş yapar. */
  public static JSONObject login(Context ctx, String base, String user, String pass, String clientId) {
    SharedPreferences p = prefs(ctx);
    // The token cache is cleared so that a stale token cannot outlive a change of server or
    // credentials.
    p.edit()
        .putString("base", trimUrl(base))
        .putString("user", user == null ? "" : user)
        .putString("pass", pass == null ? "" : pass)
        .putString("clientId", clientId == null ? "" : clientId.trim())
        .remove("tok").remove("tokExp")
        .apply();
    String tok = getToken(ctx, true);
    JSONObject o = new JSONObject();
    try {
      if (tok != null) {
        // Reports the client id that getToken saved, which may be a list entry when none was
        // given.
        o.put("ok", true).put("clientId", p.getString("clientId", "")).put("message", "Bağlantı başarılı");
      } else {
        o.put("ok", false).put("message", "SambaPOS girişi reddedildi. Kullanıcı/şifre veya uygulama kimliğini kontrol edin.");
      }
    } catch (Exception ignored) {}
    return o;
  }

  // ---------- Sunucu tarama (SignalR varlığı ile doğrula) ----------
  public static JSONArray scan(Context ctx, int port) {
    // A non-positive port falls back to 9000.
    if (port <= 0) port = 9000;
    JSONArray found = new JSONArray();
    String myIp = localIp();
    if (myIp == null) return found;
    int dot = myIp.lastIndexOf('.');
    if (dot < 0) return found;
    final String pre = myIp.substring(0, dot + 1);
    final int P = port;
    final ConcurrentLinkedQueue<String> hits = new ConcurrentLinkedQueue<>();
    final CountDownLatch latch = new CountDownLatch(254);
    // 254 probes share 40 threads, and each probe has a 1.5 s connect timeout and a 1.5 s read
    // timeout.
    ExecutorService ex = Executors.newFixedThreadPool(40);
    try {
      for (int i = 1; i <= 254; i++) {
        final String host = pre + i;
        ex.execute(() -> {
          try {
            if (probe(host, P)) hits.add(host);
          } finally {
            latch.countDown();
          }
        });
      }
      // Waits at most 20 s; shutdownNow then interrupts unfinished probes, and only the hosts
      // found so far are returned, in completion order.
      latch.await(20, TimeUnit.SECONDS);
    } catch (Exception ignored) {} finally {
      ex.shutdownNow();
    }
    for (String h : hits) found.put(h);
    return found;
  }

  static boolean probe(String host, int port) {
    // The timestamp parameter makes each probe URL different.
    Object[] r = http("GET", "http://" + host + ":" + port + "/signalr/negotiate?clientProtocol=1.5&connectionData=%5B%5D&_=" + System.currentTimeMillis(),
        null, null, null, 1500, 1500);
    int code = (int) r[0];
    String txt = (String) r[1];
    // A host counts as a server only when it answers 200 with a body containing ConnectionToken.
    return code == 200 && txt != null && txt.contains("ConnectionToken");
  }

  static String localIp() {
    try {
      Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
      while (ifs.hasMoreElements()) {
        NetworkInterface ni = ifs.nextElement();
        if (!ni.isUp() || ni.isLoopback()) continue;
        Enumeration<InetAddress> addrs = ni.getInetAddresses();
        while (addrs.hasMoreElements()) {
          InetAddress a = addrs.nextElement();
          if (a.isLoopbackAddress() || a instanceof Inet6Address) continue;
          String s = a.getHostAddress();
          // Returns the first IPv4 address in 10.x, 172.16–31.x or 192.168.x on an interface that
          // is up and not loopback; with none, null makes scan return an empty list.
          if (s != null && (s.startsWith("192.168.") || s.startsWith("10.") || s.matches("^172\\.(1[6-9]|2\\d|3[01])\\..*")))
            return s;
        }
      }
    } catch (Exception ignored) {}
    return null;
  }

  // ---------- günlük ----------
  static synchronized void log(Context ctx, String number, boolean ok, String msg, boolean test) {
    try {
      SharedPreferences p = prefs(ctx);
      JSONArray old = new JSONArray(p.getString("log", "[]"));
      JSONArray a = new JSONArray();
      a.put(new JSONObject().put("t", System.currentTimeMillis()).put("n", number).put("ok", ok).put("m", msg).put("test", test));
      // The new entry goes first, followed by at most 49 older ones, so the log holds 50 entries
      // at most, newest first.
      for (int i = 0; i < old.length() && i < 49; i++) a.put(old.get(i));
      p.edit().putString("log", a.toString()).apply();
    } catch (Exception ignored) {}
  }
}
