/*
 * Stand-in for the WebView's web message listeners, which Robolectric's WebView lacks: shadows
 * that make androidx.webkit report WEB_MESSAGE_LISTENER and keep each listener that
 * addWebMessageListener adds, and post, which delivers a string as the page showing in the WebView
 * would send it (from that page's origin, main frame) and collects the replies. The bridges' own
 * code runs unchanged. Registered in src/test/resources/robolectric.properties.
 */
package ru.zenvora.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class WebMessages {
  private static final Map<WebView, Map<String, Listener>> LISTENERS = new WeakHashMap<>();

  private record Listener(Set<String> origins, WebViewCompat.WebMessageListener target) { }

  @Implements(WebViewFeature.class)
  public static final class Feature {
    @Implementation
    protected static boolean isFeatureSupported(String feature) {
      return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
    }
  }

  @Implements(WebViewCompat.class)
  public static final class Compat {
    @Implementation
    protected static void addWebMessageListener(WebView view, String name, Set<String> origins,
        WebViewCompat.WebMessageListener listener) {
      LISTENERS.computeIfAbsent(view, key -> new HashMap<>()).put(name, new Listener(origins, listener));
    }
  }

  static boolean attached(WebView view, String name) {
    return LISTENERS.getOrDefault(view, Map.of()).containsKey(name);
  }

  /**
   * Posts data on the named channel from the page that view shows, runs the main looper once and
   * returns the replies so far; later replies join the same list. Nothing is delivered when no
   * listener of that name allows the page's origin.
   */
  static List<String> post(WebView view, String name, String data) {
    List<String> replies = new CopyOnWriteArrayList<>();
    Uri page = Uri.parse(view.getUrl());
    String origin = page.getScheme() + "://" + page.getAuthority();
    Listener listener = LISTENERS.getOrDefault(view, Map.of()).get(name);
    if (listener != null && listener.origins().contains(origin)) {
      listener.target().onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), true,
          new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) { replies.add(message); }
            @Override public void postMessage(byte[] message) {
              replies.add(new String(message, StandardCharsets.UTF_8));
            }
          });
    }
    shadowOf(Looper.getMainLooper()).idle();
    return replies;
  }

  /** Runs the main looper until a reply has come, for at most 15 seconds of real time. */
  static List<String> await(List<String> replies) throws InterruptedException {
    for (int wait = 0; replies.isEmpty() && wait < 1500; wait++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return replies;
  }
}
