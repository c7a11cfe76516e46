// SambaPOS yerine geçen küçük, çalışan sunucu (gerçeği burada yok): Sender'ın çağırdığı uçlar, yalnız JDK ile.
// Tek başına: java stubs/sambapos/SambaPos.java PORT KULLANICI ŞİFRE İSTEMCİ...  (istemci "id" ya da "id:secret")
package sambapos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

public class SambaPos {
  final HttpServer server;
  final String user, pass;
  final Map<String, String> clients = new HashMap<>(); // id -> secret (sırsızsa null)
  public final Set<String> tokens = ConcurrentHashMap.newKeySet();
  public final List<String> messages = new CopyOnWriteArrayList<>();

  public SambaPos(InetSocketAddress addr, String user, String pass, String... clients) throws IOException {
    this.user = user;
    this.pass = pass;
    for (String c : clients) {
      int k = c.indexOf(':');
      this.clients.put(k > 0 ? c.substring(0, k) : c, k > 0 ? c.substring(k + 1) : null);
    }
    server = HttpServer.create(addr, 0);
    server.createContext("/Token", this::token);
    server.createContext("/api/graphql", this::graphql);
    server.createContext("/signalr/negotiate", x ->
        answer(x, 200, "{\"ConnectionToken\":\"" + UUID.randomUUID() + "\",\"ProtocolVersion\":\"1.5\"}"));
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public int port() { return server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  void token(HttpExchange x) throws IOException {
    Map<String, String> f = new HashMap<>();
    for (String kv : body(x).split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
    }
    String id = f.get("client_id");
    if (!"POST".equals(x.getRequestMethod()) || !"password".equals(f.get("grant_type")))
      answer(x, 400, "{\"error\":\"unsupported_grant_type\"}");
    else if (id == null || !clients.containsKey(id) || !Objects.equals(clients.get(id), f.get("client_secret")))
      answer(x, 400, "{\"error\":\"invalid_client\"}");
    else if (!user.equals(f.get("username")) || !pass.equals(f.get("password")))
      answer(x, 400, "{\"error\":\"invalid_grant\"}");
    else {
      String t = UUID.randomUUID().toString();
      tokens.add(t);
      answer(x, 200, "{\"access_token\":\"" + t + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
    }
  }

  void graphql(HttpExchange x) throws IOException {
    String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
    if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
      answer(x, 401, "{\"message\":\"Authorization has been denied for this request.\"}");
      return;
    }
    String b = body(x);
    int q = b.indexOf(':', b.indexOf("\"query\""));
    String query = q < 0 ? "" : unquote(b, b.indexOf('"', q));
    // Only postBroadcastMessage is recognised here; any other GraphQL query gets an error, unlike
    // SambaPOS, whose GraphQL API serves many other queries and mutations.
    int m = query.indexOf("postBroadcastMessage(message:");
    if (m < 0) {
      answer(x, 200, "{\"errors\":[{\"message\":\"postBroadcastMessage bekleniyordu\"}]}");
      return;
    }
    String msg = unquote(query, query.indexOf('"', m));
    messages.add(msg);
    System.out.println("Yayın: " + msg);
    answer(x, 200, "{\"data\":{\"postBroadcastMessage\":{\"message\":\"" + quote(msg) + "\"}}}");
  }

  /** s[at]'taki tırnakla başlayan JSON/GraphQL dizgesini kaçışlarını çözerek okur. */
  static String unquote(String s, int at) {
    StringBuilder b = new StringBuilder();
    for (int i = at + 1; i < s.length() && s.charAt(i) != '"'; i++) {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) {
        c = s.charAt(++i);
        if (c == 'n') c = '\n';
        else if (c == 'r') c = '\r';
        else if (c == 't') c = '\t';
        else if (c == 'u') { c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
      }
      b.append(c);
    }
    return b.toString();
  }

  static String quote(String s) {
    return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
  }

  static String body(HttpExchange x) throws IOException {
    return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  static void answer(HttpExchange x, int code, String json) throws IOException {
    byte[] b = json.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    x.sendResponseHeaders(code, b.length);
    x.getResponseBody().write(b);
    x.close();
  }

  public static void main(String[] a) throws IOException {
    SambaPos s = new SambaPos(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(a[0])),
        a[1], a[2], Arrays.copyOfRange(a, 3, a.length));
    System.out.println("SambaPOS yerine: http://127.0.0.1:" + s.port());
  }
}
