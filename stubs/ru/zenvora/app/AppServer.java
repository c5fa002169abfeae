/*
 * Stand-in for the https://app.example server, used by the tests and the launcher only. It serves
 * just what the app calls: the device sign-in (requests, the authorize page where the user
 * confirms the code in a browser, exchange, cancel), the email session status, and the offline
 * export, whose lease it signs with the private half of src/main/assets/offline-public.pem
 * (stubs/server.p12, alias "lease"). The accounts come from stubs/accounts.json. It listens with
 * HTTPS on port 443 of this machine (certificate: stubs/server.p12, alias "tls"); the JVM finds
 * app.example through stubs/hosts and trusts the certificate through stubs/truststore.p12.
 */
package ru.zenvora.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppServer {
  static final String ORIGIN = "https://app.example";
  private static final String AUTH = "/api/v1/auth/android/";
  private static final char[] PASSWORD = "zenvora".toCharArray();
  private static final SecureRandom RANDOM = new SecureRandom();
  private static HttpsServer running;

  private final JSONArray accounts;
  /** Sign-in requests by id: challenge, code and, once confirmed, the account. */
  private final Map<String, JSONObject> requests = new ConcurrentHashMap<>();
  /** Sessions by cookie value: account and email session key. */
  private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

  private AppServer() throws Exception {
    KeyStore keys = keys();
    accounts = new JSONArray(Files.readString(Paths.get("stubs/accounts.json")));
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    KeyStore tls = KeyStore.getInstance("PKCS12");
    tls.load(null, null);
    tls.setKeyEntry("tls", keys.getKey("tls", PASSWORD), PASSWORD, keys.getCertificateChain("tls"));
    managers.init(tls, PASSWORD);
    // The first provider's TLS: under Robolectric that is Conscrypt, as for the app's own calls.
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", this::handle);
    server.start();
    running = server;
  }

  /** Starts the server once; when port 443 is already served by an earlier start, that one stays. */
  static synchronized void start() throws Exception {
    if (running != null) return;
    try { new AppServer(); } catch (BindException servedAlready) { }
  }

  public static void main(String[] args) throws Exception {
    start();
    System.out.println("app.example stand-in on 127.0.0.1:443");
  }

  private static KeyStore keys() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream("stubs/server.p12")) { keys.load(input, PASSWORD); }
    return keys;
  }

  private static String random(int bytes) {
    byte[] value = new byte[bytes];
    RANDOM.nextBytes(value);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }

  private static String sha256(String text) throws Exception {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.US_ASCII)));
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String method = exchange.getRequestMethod();
      byte[] input = exchange.getRequestBody().readAllBytes();
      String body = new String(input, StandardCharsets.UTF_8);
      if (path.equals(AUTH + "authorize")) authorize(exchange, method, body);
      else if (method.equals("POST") && path.equals(AUTH + "requests")) request(exchange, new JSONObject(body));
      else if (method.equals("POST") && path.equals(AUTH + "exchange")) exchange(exchange, new JSONObject(body));
      else if (method.equals("POST") && path.equals(AUTH + "cancel")) cancel(exchange, new JSONObject(body));
      else if (method.equals("GET") && path.equals("/api/v1/auth/email/status")) status(exchange);
      else if (method.equals("POST") && path.equals("/api/v1/app/offline/export")) export(exchange, new JSONObject(body));
      else send(exchange, 404, "text/plain", "not found");
    } catch (Exception malformed) {
      send(exchange, 400, "text/plain", "bad request");
    }
  }

  private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (var output = exchange.getResponseBody()) { output.write(bytes); }
  }

  private static void json(HttpExchange exchange, JSONObject body) throws IOException {
    send(exchange, 200, "application/json", body.toString());
  }

  private void request(HttpExchange exchange, JSONObject body) throws Exception {
    String challenge = body.getString("challenge");
    if (!challenge.matches("[A-Za-z0-9_-]{43}")) throw new IllegalArgumentException();
    String id = random(32);
    String code = String.format("%08d", RANDOM.nextInt(100_000_000));
    requests.put(id, new JSONObject().put("challenge", challenge).put("code", code));
    json(exchange, new JSONObject().put("schema_version", 1).put("request_id", id)
        .put("confirmation_code", code)
        .put("verification_url", ORIGIN + AUTH + "authorize?request=" + id));
  }

  /** The browser page: GET shows the form, POST confirms the request with its code for an account. */
  private void authorize(HttpExchange exchange, String method, String body) throws Exception {
    Map<String, String> form = new HashMap<>();
    String query = method.equals("POST") ? body : exchange.getRequestURI().getRawQuery();
    for (String pair : (query == null ? "" : query).split("&")) {
      String[] parts = pair.split("=", 2);
      if (parts.length == 2) form.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
    }
    JSONObject request = requests.get(form.getOrDefault("request", ""));
    if (request == null) { send(exchange, 404, "text/html", "<p>Запрос не найден.</p>"); return; }
    if (method.equals("GET")) {
      send(exchange, 200, "text/html", "<form method=post action=authorize>"
          + "<input type=hidden name=request value=" + form.get("request") + ">"
          + "<input name=email placeholder=Почта><input name=code placeholder=Код>"
          + "<button>Подтвердить Android-вход</button></form>");
      return;
    }
    JSONObject account = account(form.getOrDefault("email", ""));
    if (account == null || !request.getString("code").equals(form.get("code"))) {
      send(exchange, 403, "text/html", "<p>Код не подходит.</p>");
      return;
    }
    request.put("account", account.getString("account_id"));
    send(exchange, 200, "text/html", "<p>Вход подтверждён. Вернитесь в приложение.</p>");
  }

  private JSONObject account(String key) throws Exception {
    for (int i = 0; i < accounts.length(); i++) {
      JSONObject account = accounts.getJSONObject(i);
      if (key.equals(account.getString("email")) || key.equals(account.getString("account_id"))) return account;
    }
    return null;
  }

  /** The request of the body, when its verifier hashes to the stored challenge. */
  private JSONObject verified(JSONObject body) throws Exception {
    JSONObject request = requests.get(body.getString("request_id"));
    if (request == null || !request.getString("challenge").equals(sha256(body.getString("verifier")))) return null;
    return request;
  }

  private void exchange(HttpExchange exchange, JSONObject body) throws Exception {
    JSONObject request = verified(body);
    if (request == null) { send(exchange, 403, "application/json", "{}"); return; }
    if (!request.has("account")) {
      json(exchange, new JSONObject().put("schema_version", 1).put("state", "pending"));
      return;
    }
    requests.remove(body.getString("request_id"));
    String cookie = random(32);
    sessions.put(cookie, new JSONObject().put("account", request.getString("account"))
        .put("session_key", random(32)));
    exchange.getResponseHeaders().add("Set-Cookie",
        "__Host-zenvora_session=" + cookie + "; Path=/; Secure; HttpOnly");
    json(exchange, new JSONObject().put("schema_version", 1).put("state", "ready"));
  }

  private void cancel(HttpExchange exchange, JSONObject body) throws Exception {
    if (verified(body) != null) requests.remove(body.getString("request_id"));
    json(exchange, new JSONObject().put("schema_version", 1).put("state", "cancelled"));
  }

  private JSONObject session(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    if (header == null) return null;
    for (String cookie : header.split(";\\s*")) {
      if (cookie.startsWith("__Host-zenvora_session=")) return sessions.get(cookie.substring(23));
    }
    return null;
  }

  private void status(HttpExchange exchange) throws Exception {
    JSONObject session = session(exchange);
    json(exchange, session == null ? new JSONObject().put("authenticated", false)
        : new JSONObject().put("authenticated", true).put("account_id", session.getString("account"))
            .put("session_key", session.getString("session_key")));
  }

  private void export(HttpExchange exchange, JSONObject body) throws Exception {
    JSONObject session = session(exchange);
    if (session == null || !session.getString("session_key").equals(
        exchange.getRequestHeaders().getFirst("X-Zenvora-Email-Session-Key"))) {
      send(exchange, 403, "application/json", "{}");
      return;
    }
    String device = body.getString("device_id");
    String nonce = body.getString("nonce");
    if (!device.matches("[a-f0-9]{64}") || !nonce.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
    json(exchange, envelope(account(session.getString("account")), device, nonce, Instant.now().getEpochSecond()));
  }

  /** The export's answer: the account's bundle and its lease for the device and nonce, issued at now. */
  static JSONObject envelope(JSONObject account, String device, String nonce, long now) throws Exception {
    byte[] bundle = new JSONObject().put("version", 1)
        .put("profile_revision", account.getInt("profile_revision"))
        .put("account_id", account.getString("account_id"))
        .put("weeks", account.getJSONArray("weeks")).put("carts", account.getJSONObject("carts"))
        .toString().getBytes(StandardCharsets.UTF_8);
    JSONObject claims = new JSONObject().put("v", 1).put("iss", ORIGIN)
        .put("aud", "zenvora-android-offline-v1").put("sub", account.getString("account_id"))
        .put("jti", UUID.randomUUID().toString()).put("iat", now).put("nbf", now)
        .put("exp", now + 7 * 86_400).put("device", device).put("mode", "read-only").put("nonce", nonce)
        .put("bundle_sha256", OfflineLease.hex(MessageDigest.getInstance("SHA-256").digest(bundle)));
    String kid = OfflineLease.hex(MessageDigest.getInstance("SHA-256").digest(
        Files.readAllBytes(Paths.get("src/main/assets/offline-public.pem")))).substring(0, 24);
    Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
    String signed = base64.encodeToString(new JSONObject().put("alg", "RS256")
            .put("typ", "zenvora-offline-lease+jwt").put("kid", kid).toString().getBytes(StandardCharsets.UTF_8))
        + "." + base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign((PrivateKey) keys().getKey("lease", PASSWORD));
    signature.update(signed.getBytes(StandardCharsets.US_ASCII));
    return new JSONObject().put("schema_version", 1)
        .put("lease", signed + "." + base64.encodeToString(signature.sign()))
        .put("payload", base64.encodeToString(bundle));
  }
}
