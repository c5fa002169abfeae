/*
 * Bridges the web page at origin/apk/index.html to the menu reminder through a web message
 * listener named "ZenvoraReminders". Each JSON string command (clear, cancel, read, disable, enable
 * or sync) becomes a MenuReminderReceiver call, and the bridge answers with {id, state}, where
 * state is off, on or blocked. Enable can wait on the runtime notification permission dialog, so
 * the activity must forward its result code to permissionResult. The only state the bridge holds
 * between calls is that pending enable.
 */
package ru.zenvora.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collections;

import org.json.JSONObject;

final class MenuReminderBridge {
  /**
   * Request code passed to requestPermissions; permissionResult ignores results carrying any other
   * code.
   */
  private static final int PERMISSION = 0x2a0;

  private final String origin;
  private final Activity activity;
  /**
   * Holds at most one enable waiting on the permission dialog; permissionResult consumes it and
   * clear drops it.
   */
  private Runnable afterPermission;

  private MenuReminderBridge(Activity activity, String origin) {
    this.activity = activity; this.origin = origin;
  }

  /**
   * Returns null below API 26 or when the WebView lacks message listeners, so callers must handle
   * null; only the exact origin may post.
   */
  static MenuReminderBridge attach(Activity activity, WebView view, String origin) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return null;
    MenuReminderBridge bridge = new MenuReminderBridge(activity, origin);
    WebViewCompat.addWebMessageListener(
        view, "ZenvoraReminders", Collections.singleton(origin), bridge::message);
    return bridge;
  }

  void clear() {
    afterPermission = null;
    MenuReminderReceiver.clear(activity);
  }

  void permissionResult(int code) {
    if (code != PERMISSION) return;
    // Taken and nulled before running, so one dialog result runs the pending enable at most once.
    Runnable run = afterPermission; afterPermission = null;
    if (run != null) run.run();
  }

  private boolean atApp(WebView view) {
    String url = view.getUrl();
    // Query and fragment are cut off first, so origin/apk/index.html?x#y still matches while any
    // other path does not.
    return url != null && (origin + "/apk/index.html").equals(url.split("[?#]", 2)[0]);
  }

  private boolean hasSession() {
    return MainActivity.hasStandaloneSessionCookie(CookieManager.getInstance().getCookie(origin));
  }

  private void reply(JavaScriptReplyProxy proxy, String id, String state) {
    try { proxy.postMessage(new JSONObject().put("id", id).put("state", state).toString()); }
    catch (Exception ignored) { }
  }

  private void message(
      WebView view, WebMessageCompat message, Uri source, boolean main, JavaScriptReplyProxy proxy) {
    // Accepts only string messages from the main frame, whose source is exactly the origin, while
    // the app page is showing.
    if (!main || !origin.equals(source.toString()) || !atApp(view)
        || message.getType() != WebMessageCompat.TYPE_STRING) return;
    String raw = message.getData();
    if (raw == null || raw.length() > 340) return;
    try {
      JSONObject data = new JSONObject(raw);
      String id = data.getString("id");
      String op = data.getString("op");
      // The id is echoed in every reply so the page can pair answers with requests.
      if (!id.matches("[a-f0-9-]{36}")) return;
      // Key counts are exact: clear and cancel carry only id and op, the owner ops add owner, and
      // sync adds date and zone for five.
      if ("clear".equals(op) && data.length() == 2) {
        clear();
        reply(proxy, id, "off");
        return;
      }
      if ("cancel".equals(op) && data.length() == 2) {
        MenuReminderReceiver.cancel(activity); reply(proxy, id, "off"); return;
      }
      String owner = data.getString("owner");
      // Any owner op with a malformed owner or no session cookie is answered "off" without
      // touching stored state.
      if (!owner.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}") || !hasSession()) {
        reply(proxy, id, "off"); return;
      }
      if ("read".equals(op) && data.length() == 3) {
        // The stored reminder is wiped when a different owner, or none, is stored.
        if (!MenuReminderReceiver.enabled(activity, owner)) clear();
        reply(proxy, id, state(owner));
        return;
      }
      if ("disable".equals(op) && data.length() == 3) {
        clear(); reply(proxy, id, "off"); return;
      }
      if ("enable".equals(op) && data.length() == 3) {
        // Checks page and session again because this may run later, after the permission dialog
        // closes.
        Runnable enable = () -> {
          if (!atApp(view) || !hasSession()) reply(proxy, id, "off");
          else if (!MenuReminderReceiver.permitted(activity)) reply(proxy, id, "blocked");
          else { MenuReminderReceiver.enable(activity, owner); reply(proxy, id, "on"); }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission(
            android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
          // A second enable while a dialog is pending gets "blocked" and does not replace the
          // first.
          if (afterPermission != null) { reply(proxy, id, "blocked"); return; }
          afterPermission = enable;
          activity.requestPermissions(new String[] { android.Manifest.permission.POST_NOTIFICATIONS },
              PERMISSION);
        }
        else enable.run();
        return;
      }
      if (!"sync".equals(op) || data.length() != 5) return;
      if (MenuReminderReceiver.enabled(activity, owner)) {
        String day = data.getString("date");
        String zone = data.getString("zone");
        // The date and zone checks run before parsing; a bad zone id throws and nothing is
        // answered, and a date other than tomorrow gives a null window, which schedule turns into
        // a cancel.
        if (day.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") && zone.length() <= 100) {
          MenuReminderReceiver.schedule(activity, MenuReminderWindow.forTomorrow(
              Instant.now(), ZoneId.of(zone), LocalDate.parse(day)));
        }
      }
      // Reports the current state even when the owner is not enabled and nothing was scheduled.
      reply(proxy, id, state(owner));
    } catch (Exception ignored) { }
  }

  private String state(String owner) {
    if (!MenuReminderReceiver.enabled(activity, owner)) return "off";
    // Returns "blocked" when the reminder is stored but the system would not show the
    // notification.
    return MenuReminderReceiver.permitted(activity) ? "on" : "blocked";
  }
}
