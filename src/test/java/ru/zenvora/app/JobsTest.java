package ru.zenvora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.time.LocalDate;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** One test a job of the app, through MainActivity under Robolectric and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  private static final String ORIGIN = "https://app.example";
  private static final String OWNER = "11111111-2222-4333-8444-555555555555";

  @Before
  public void signedOut() {
    // CookieManager is one instance for the whole process, so a session cookie left by an earlier
    // test would make signedIn() true and MainActivity would skip login.start().
    CookieManager.getInstance().removeAllCookies(null);
  }

  /**
   * Waits for the replies to one posted message and reads "state" from the first; no reply gives
   * null, which fails any assertEquals against a state.
   */
  private static String answer(WebView web, String channel, String message) throws Exception {
    List<String> replies = WebMessages.await(WebMessages.post(web, channel, message));
    return replies.isEmpty() ? null : new JSONObject(replies.get(0)).getString("state");
  }

  /**
   * The text in rest is spliced in just before the closing brace, so it must be empty or start
   * with a comma, for example ",\"date\":\"2026-12-25\"".
   */
  private static String reminders(WebView web, String op, String rest) throws Exception {
    return answer(web, "ZenvoraReminders", "{\"id\":\"00000000-0000-4000-8000-000000000001\",\"op\":\"" + op
        + "\",\"owner\":\"" + OWNER + "\"" + rest + "}");
  }

  /** Waits for the code dialog and copies the code into the browser as the user does. */
  private static String openBrowser(MainActivity activity) throws Exception {
    assertTrue(Launcher.until(() -> Launcher.dialog() != null, 15_000));
    assertTrue(Launcher.tap("Скопировать и открыть"));
    // Tapping the button should have started an ACTION_VIEW intent whose data is the verification
    // URL; its query carries the request id that Launcher.confirm posts back.
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    return browser.getDataString();
  }

  private static String copied(MainActivity activity) {
    return activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
  }

  private static void signIn(ActivityController<MainActivity> app) throws Exception {
    String url = openBrowser(app.get());
    assertEquals(200, Launcher.confirm(url, copied(app.get()), "anna@app.example"));
    // onResume forwards to login.onResume, which lets the login pick up the confirmed request;
    // exactly one reload shows the web::reload callback given to AndroidLogin has run.
    app.pause().resume();
    WebView web = Launcher.web(app.get());
    assertTrue(Launcher.until(() -> shadowOf(web).getReloadInvocations() == 1, 15_000));
  }

  @Test
  public void startShowsTheAppPageWithBothBridges() throws Exception {
    WebView web = Launcher.web(Launcher.start().get());
    assertEquals(ORIGIN + "/apk/index.html", web.getUrl());
    // Any reply proves the reminder bridge is attached, since without one answer() gives null; a
    // clear with no owner still answers "off".
    assertEquals("off", answer(web, "ZenvoraReminders", "{\"id\":\"00000000-0000-4000-8000-000000000001\",\"op\":\"clear\"}"));
    // Before any refresh there is no stored copy, so a read reports "missing".
    assertEquals("missing", answer(web, "ZenvoraOffline", "{\"id\":\"a\",\"op\":\"read\"}"));
  }

  @Test
  public void signInStoresTheSessionCookieAndReloads() throws Exception {
    ActivityController<MainActivity> app = Launcher.start();
    signIn(app);
    assertTrue(MainActivity.hasStandaloneSessionCookie(CookieManager.getInstance().getCookie(ORIGIN)));
  }

  @Test
  public void signInPendingWrongCodeAndCancel() throws Exception {
    ActivityController<MainActivity> app = Launcher.start();
    String url = openBrowser(app.get());
    assertEquals(403, Launcher.confirm(url, "00000000".equals(copied(app.get())) ? "11111111" : "00000000",
        "anna@app.example"));
    app.pause().resume();
    assertTrue(Launcher.until(() -> Launcher.dialog() != null, 15_000));
    assertEquals("Вход ещё не подтверждён", shadowOf(Launcher.dialog()).getTitle().toString());
    assertTrue(Launcher.tap("Отмена"));
    assertTrue(Launcher.until(() -> {
      try { return Launcher.confirm(url, copied(app.get()), "anna@app.example") == 404; }
      catch (Exception e) { throw new AssertionError(e); }
    }, 15_000));
    assertNull(CookieManager.getInstance().getCookie(ORIGIN));
  }

  @Test
  public void reminderIsArmedAndNotifies() throws Exception {
    ActivityController<MainActivity> app = Launcher.start();
    // Forty-three "a" characters fit the cookie pattern in hasStandaloneSessionCookie, so the app
    // counts as signed in without running sign-in.
    CookieManager.getInstance().setCookie(ORIGIN, "__Host-zenvora_session=" + "a".repeat(43));
    WebView web = Launcher.web(app.get());
    List<String> enable = WebMessages.post(web, "ZenvoraReminders",
        "{\"id\":\"00000000-0000-4000-8000-000000000001\",\"op\":\"enable\",\"owner\":\"" + OWNER + "\"}");
    // Enable gives no reply yet: it waits for the notification permission, and the same list fills
    // once the result arrives.
    assertTrue(enable.isEmpty());
    shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // MainActivity passes only the request code on to the reminder bridge, so empty permission and
    // result arrays are enough here.
    app.get().onRequestPermissionsResult(
        shadowOf(app.get()).getLastRequestedPermission().requestCode, new String[0], new int[] {0});
    assertEquals("{\"id\":\"00000000-0000-4000-8000-000000000001\",\"state\":\"on\"}", enable.get(0));
    String tomorrow = LocalDate.now().plusDays(1).toString();
    // Syncing for tomorrow in the device's default zone sets the alarm that the next two checks
    // read.
    assertEquals("on", reminders(web, "sync",
        ",\"date\":\"" + tomorrow + "\",\"zone\":\"" + TimeZone.getDefault().getID() + "\""));
    assertTrue(Launcher.alarm(app.get()) > 0);
    assertEquals("Рацион на завтра готов", Launcher.notifications(app.get()).get(0).extras
        .getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void reminderRefusals() throws Exception {
    WebView web = Launcher.web(Launcher.start().get());
    assertEquals("off", reminders(web, "read", ""));
    CookieManager.getInstance().setCookie(ORIGIN, "__Host-zenvora_session=" + "a".repeat(43));
    // Even with a valid session cookie, an owner that is not a UUID keeps the answer "off".
    assertEquals("off", answer(web, "ZenvoraReminders",
        "{\"id\":\"00000000-0000-4000-8000-000000000001\",\"op\":\"read\",\"owner\":\"NOT-A-UUID\"}"));
    // This page is on the same origin but is not the app page, and the clear posted from it is
    // checked for no reply.
    web.loadUrl(ORIGIN + "/other.html");
    assertTrue(WebMessages.post(web, "ZenvoraReminders",
        "{\"id\":\"00000000-0000-4000-8000-000000000001\",\"op\":\"clear\"}").isEmpty());
  }

  @Test
  public void offlineCopyIsSavedReadAndCleared() throws Exception {
    ActivityController<MainActivity> app = Launcher.start();
    signIn(app);
    WebView web = Launcher.web(app.get());
    assertEquals("saved", answer(web, "ZenvoraOffline", "{\"id\":\"a\",\"op\":\"refresh\"}"));
    List<String> read = WebMessages.await(WebMessages.post(web, "ZenvoraOffline", "{\"id\":\"b\",\"op\":\"read\"}"));
    JSONObject ready = new JSONObject(read.get(0));
    assertEquals("ready", ready.getString("state"));
    assertEquals("5f0c8a52-3d1e-4b7a-9c21-7e4f2a9b6d10", ready.getJSONObject("data").getString("account_id"));
    assertEquals("cleared", answer(web, "ZenvoraOffline", "{\"id\":\"c\",\"op\":\"clear\"}"));
    assertEquals("missing", answer(web, "ZenvoraOffline", "{\"id\":\"d\",\"op\":\"read\"}"));
  }

  @Test
  public void supportLinkLeavesAndForeignLinkIsRefused() throws Exception {
    MainActivity activity = Launcher.start().get();
    WebView web = Launcher.web(activity);
    String support = "https://t.me/example_nutrition_bot?start=feedback";
    // The support link is accepted only in builds other than the Play-review one; the override
    // returns true and an outside app is started for it.
    assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, Launcher.request(support, true)));
    assertEquals(support, shadowOf(activity).getNextStartedActivity().getDataString());
    // A page off the origin is refused (true) but, unlike the support link, starts no activity,
    // which the null at the end confirms.
    assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(web, Launcher.request("https://example.org/", true)));
    assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, Launcher.request(ORIGIN + "/apk/index.html", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void apiPathsGoToTheNetworkAndThePageToTheAssets() throws Exception {
    WebView web = Launcher.web(Launcher.start().get());
    // A null response sends the API path to the network, while the app page is served from the
    // APK's assets with a body.
    assertNull(web.getWebViewClient().shouldInterceptRequest(web,
        Launcher.request(ORIGIN + "/api/v1/auth/email/status", false)));
    assertNotNull(web.getWebViewClient().shouldInterceptRequest(web,
        Launcher.request(ORIGIN + "/apk/index.html", false)).getData());
  }
}
