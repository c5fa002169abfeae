/*
 * Serves the "ZenvoraOffline" web message channel so the app page can read, refresh or clear an
 * offline copy kept in OfflineVault. read and refresh run one at a time on a single worker thread:
 * refresh checks the session with a status call, fetches an export lease and saves it, and the
 * answer goes back on the UI thread. An epoch counter, raised by forget and close, cancels work
 * already in flight, because results are saved and replies sent only while it matches the value
 * taken when the command arrived.
 */
package ru.zenvora.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class OfflineBridge {
  private final Activity activity;
  private final WebView web;
  private final String origin;
  private final OfflineVault vault;
  /**
   * A single thread keeps vault reads and saves in order.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Each command captures the epoch; a changed value means a clear or close came in since, so
   * saving and replying are skipped.
   */
  private final AtomicLong epoch = new AtomicLong();
  private volatile boolean closed;
  /**
   * Set when a read or refresh starts and reset in the UI-thread reply callback, allowing one such
   * command at a time.
   */
  private volatile boolean busy;

  private OfflineBridge(Activity activity, WebView web, String origin, OfflineVault vault) {
    this.activity = activity; this.web = web; this.origin = origin; this.vault = vault;
  }

  static OfflineBridge attach(Activity activity, WebView web, String origin) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return null;
    try {
      // Any failure here, including a missing or oversized key asset beyond 16 KiB, yields no
      // bridge.
      byte[] pin = OfflineVault.read(activity.getAssets().open("offline-public.pem"), 16 * 1024);
      OfflineBridge bridge = new OfflineBridge(activity, web, origin,
          new OfflineVault(activity, new OfflineLease(pin, origin), origin));
      WebViewCompat.addWebMessageListener(web, "ZenvoraOffline",
          Collections.singleton(origin), bridge::message);
      return bridge;
    } catch (Exception ignored) {
      return null;
    }
  }

  private boolean fromApp(Uri source, boolean main) {
    String page = web.getUrl() == null ? null : web.getUrl().split("[?#]", 2)[0];
    // Checking closed here also drops replies queued after close.
    return !closed && main && origin.equals(source.toString()) && (origin + "/apk/index.html").equals(page);
  }

  private void message(WebView view, WebMessageCompat message, Uri source, boolean main,
      JavaScriptReplyProxy proxy) {
    if (!fromApp(source, main) || message.getType() != WebMessageCompat.TYPE_STRING) return;
    String raw = message.getData();
    if (raw == null || raw.length() > 256) return;
    try {
      JSONObject command = new JSONObject(raw);
      OfflineLease.keys(command, "id", "op");
      String id = command.getString("id");
      String op = command.getString("op");
      // The id must be 1–64 lowercase letters, digits or hyphens, and unknown ops are ignored
      // without an answer.
      if (!id.matches("[a-z0-9-]{1,64}")
          || !Arrays.asList("read", "refresh", "clear").contains(op)) return;
      if (op.equals("clear")) {
        String state = "cleared";
        // Clear runs at once even while busy; raising the epoch makes any running read or refresh
        // drop its reply.
        try { forget(); } catch (SecurityException ignored) { state = "unavailable"; }
        proxy.postMessage(new JSONObject().put("id", id).put("state", state).toString());
        return;
      }
      if (busy) {
        proxy.postMessage(new JSONObject().put("id", id).put("state", "busy").toString());
        return;
      }
      busy = true;
      long version = epoch.get();
      // The cookie and epoch are captured on the calling thread before the work is handed to the
      // worker.
      String cookie = CookieManager.getInstance().getCookie(origin);
      worker.execute(() -> {
        JSONObject result;
        try {
          result = op.equals("read") ? vault.load() : refresh(cookie, version);
        } catch (Exception ignored) {
          result = new JSONObject();
          try { result.put("state", "unavailable"); } catch (JSONException ignoredJson) { }
        }
        JSONObject finalResult = result;
        activity.runOnUiThread(() -> {
          // busy is reset even when the reply is dropped, so a later command is not stuck on
          // "busy".
          busy = false;
          if (!fromApp(source, main) || epoch.get() != version) return;
          try { finalResult.put("id", id); proxy.postMessage(finalResult.toString()); }
          catch (JSONException ignored) { }
        });
      });
    } catch (Exception ignored) { }
  }

  private JSONObject refresh(String cookie, long version) throws Exception {
    // The monotonic start time is taken before any network call and passed to vault.save with the
    // lease.
    long startedAt = SystemClock.elapsedRealtime();
    JSONObject status = call("/api/v1/auth/email/status", cookie, null, null, 32 * 1024);
    // Anything but a true authenticated flag wipes the vault and answers "denied".
    if (!Boolean.TRUE.equals(status.opt("authenticated"))) {
      vault.clear();
      return new JSONObject().put("state", "denied");
    }
    String account = OfflineLease.uuid(status.get("account_id"));
    String sessionKey = status.getString("session_key");
    if (!sessionKey.matches("[A-Za-z0-9_-]{20,200}")) throw new SecurityException();
    JSONObject current = vault.load();
    // A saved copy that belongs to another account is wiped before the new lease is requested.
    if ("ready".equals(current.optString("state"))
        && !account.equals(current.getJSONObject("data").optString("account_id"))) vault.clear();
    byte[] nonce = new byte[32];
    new SecureRandom().nextBytes(nonce);
    String requestNonce = OfflineLease.hex(nonce);
    JSONObject body = new JSONObject().put("device_id", vault.device()).put("nonce", requestNonce);
    JSONObject lease = call("/api/v1/app/offline/export", cookie, sessionKey, body, 2_700_000);
    // Holds the same lock as forget and close, so a save can never interleave with a clear or with
    // shutdown.
    synchronized (this) {
      // Drop the result if the bridge was closed or cleared while the request was running.
      if (closed || epoch.get() != version) throw new SecurityException();
      vault.save(lease.toString(), account, startedAt, requestNonce);
    }
    return new JSONObject().put("state", "saved");
  }

  private JSONObject call(String path, String cookie, String sessionKey,
      JSONObject body, int limit) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + path).openConnection();
    try {
      // Redirects are not followed; a 3xx status then fails the 200 check below.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setConnectTimeout(12_000);
      connection.setReadTimeout(12_000);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Origin", origin);
      if (cookie != null) connection.setRequestProperty("Cookie", cookie);
      // A body makes the request a POST carrying the session key header; the status call passes no
      // body and stays a plain GET.
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Zenvora-Email-Session-Key", sessionKey);
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
      }
      int status = connection.getResponseCode();
      // A 401 or 403 from either endpoint also wipes the vault.
      if (status == 401 || status == 403) { vault.clear(); throw new SecurityException(); }
      // Only the media type is compared, so "application/json; charset=utf-8" passes.
      if (status != 200 || connection.getContentType() == null
          || !connection.getContentType().split(";", 2)[0].trim().equals("application/json")) {
        throw new IOException();
      }
      // The body is read up to the caller's limit: 32 KiB for status and 2,700,000 bytes for the
      // export.
      return new JSONObject(OfflineLease.utf8(OfflineVault.read(connection.getInputStream(), limit)));
    } finally {
      connection.disconnect();
    }
  }

  synchronized void forget() { epoch.incrementAndGet(); vault.clear(); }

  /**
   * shutdownNow interrupts the worker, and the closed flag plus the raised epoch make fromApp and
   * refresh reject anything that finishes later.
   */
  synchronized void close() { closed = true; epoch.incrementAndGet(); worker.shutdownNow(); }
}
