/*
 * The launcher: hosts the app under Robolectric as a device would. It starts the server stand-in
 * (AppServer) and the key store stand-in, sets the device's boot count and time zone, launches
 * MainActivity, then plays the lines of the file named on the command line, each one act of the
 * user or the page, and prints what the app shows or answers:
 *   reminders <json> | offline <json>  the page posts on ZenvoraReminders / ZenvoraOffline
 *                                      ($TOMORROW and $ZONE stand for the device's date and zone)
 *   tap <text>                         a tap on the shown dialog's button with that text
 *   confirm [email]                    the user confirms the copied code in the browser
 *   resume                             the user comes back to the app
 *   link <url>                         a tap on a link in the page
 *   route <path>                       the WebView asks for origin/<path>
 *   permission grant|deny              the answer to the notification permission dialog
 *   alarm                              the clock reaches the armed alarm, which is delivered
 * The static helpers are the host's part, shared with the tests.
 */
package ru.zenvora.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class Launcher {
  private static final int[] BUTTONS = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
      AlertDialog.BUTTON_NEGATIVE};

  private ActivityController<MainActivity> app;
  private MainActivity activity;
  private AlertDialog dialog;
  private Object toast;
  private String copied;
  private String browser;
  private int reloads;
  private List<String> replies = List.of();

  public static void main(String[] args) {
    System.setProperty("zenvora.session", args[0]);
    var result = JUnitCore.runClasses(Launcher.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** A zone where it is now about noon, so tonight's reminder window still lies ahead. */
  static String zone() {
    int offset = 12 - Instant.now().atZone(ZoneId.of("UTC")).getHour();
    return offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset);
  }

  static ActivityController<MainActivity> start() throws Exception {
    AppServer.start();
    AndroidKeyStoreStandIn.install();
    TimeZone.setDefault(TimeZone.getTimeZone(zone()));
    Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Global.BOOT_COUNT, 1);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static WebView web(MainActivity activity) {
    ViewGroup pane = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    return (WebView) pane.getChildAt(0);
  }

  /** Runs the main looper until done holds, for at most the given real milliseconds. */
  static boolean until(BooleanSupplier done, int millis) throws InterruptedException {
    for (int wait = 0; wait < millis; wait += 10) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return true;
      Thread.sleep(10);
    }
    return false;
  }

  static AlertDialog dialog() {
    AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
    return shown != null && shown.isShowing() ? shown : null;
  }

  static boolean tap(String text) {
    AlertDialog shown = dialog();
    for (int which : BUTTONS) {
      if (shown != null && shown.getButton(which) != null && shown.getButton(which).getVisibility() == 0
          && text.equals(shown.getButton(which).getText().toString())) {
        shown.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
      }
    }
    return false;
  }

  /** The user, in the browser at url, enters the code for the account; returns the page's status. */
  static int confirm(String url, String code, String email) throws Exception {
    String request = Uri.parse(url).getQueryParameter("request");
    var page = (HttpsURLConnection) new URL(url).openConnection();
    if (page.getResponseCode() != 200) return page.getResponseCode();
    var form = (HttpsURLConnection) new URL(url.split("\\?")[0]).openConnection();
    form.setDoOutput(true);
    form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream output = form.getOutputStream()) {
      output.write(("request=" + request + "&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8)
          + "&code=" + code).getBytes(StandardCharsets.UTF_8));
    }
    return form.getResponseCode();
  }

  /** A request of the WebView's main frame for url, user-initiated when gesture. */
  static WebResourceRequest request(String url, boolean gesture) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** Sets the clock to the next armed alarm and delivers it; returns its time, or -1 when none is armed. */
  static long alarm(MainActivity activity) throws Exception {
    ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
    ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
    if (next == null) return -1;
    SystemClock.setCurrentTimeMillis(next.triggerAtTime);
    next.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    return next.triggerAtTime;
  }

  static List<Notification> notifications(MainActivity activity) {
    return shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test
  public void run() throws Exception {
    app = start();
    activity = app.get();
    WebView web = web(activity);
    shadowOf(web).performSuccessfulPageLoadClientCallbacks();
    System.out.println("page " + web.getUrl() + ", channels:"
        + (WebMessages.attached(web, "ZenvoraReminders") ? " ZenvoraReminders" : "")
        + (WebMessages.attached(web, "ZenvoraOffline") ? " ZenvoraOffline" : ""));
    show(true);
    for (String line : Files.readAllLines(Paths.get(System.getProperty("zenvora.session")))) {
      if (line.isBlank() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      String[] parts = line.split(" ", 2);
      String argument = parts.length > 1 ? parts[1] : "";
      boolean wait = true;
      switch (parts[0]) {
        case "reminders", "offline" -> {
          String data = argument.replace("$ZONE", TimeZone.getDefault().getID())
              .replace("$TOMORROW", LocalDate.now().plusDays(1).toString());
          replies = WebMessages.post(web, parts[0].equals("offline") ? "ZenvoraOffline" : "ZenvoraReminders", data);
          if (parts[0].equals("offline")) WebMessages.await(replies);
          replies.forEach(reply -> System.out.println("answer " + reply));
          if (replies.isEmpty()) System.out.println("no answer yet");
          wait = false;
        }
        case "tap" -> System.out.println(tap(argument) ? "tapped" : "no such button");
        case "confirm" -> System.out.println("browser: " + (browser == null ? "not open"
            : confirm(browser, copied, argument.isEmpty() ? "anna@app.example" : argument)));
        case "resume" -> app.pause().resume();
        case "link" -> {
          boolean kept = web.getWebViewClient().shouldOverrideUrlLoading(web, request(argument, true));
          Intent left = shadowOf(activity).peekNextStartedActivity();
          System.out.println(!kept ? "stays in the WebView" : left == null ? "refused" : "leaves the WebView");
          wait = false;
        }
        case "route" -> {
          WebResourceResponse response = web.getWebViewClient()
              .shouldInterceptRequest(web, request(AppServer.ORIGIN + "/" + argument, false));
          System.out.println(response == null ? "to the network"
              : response.getData() == null ? "from the assets: none"
              : "from the assets: " + response.getMimeType() + ", " + response.getData().readAllBytes().length + " bytes");
          wait = false;
        }
        case "permission" -> {
          var asked = shadowOf(activity).getLastRequestedPermission();
          if (asked == null) { System.out.println("no permission asked"); continue; }
          if (argument.equals("grant")) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
          activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
              new int[] {argument.equals("grant") ? 0 : -1});
          replies.forEach(reply -> System.out.println("answer " + reply));
          wait = false;
        }
        case "alarm" -> {
          long time = alarm(activity);
          System.out.println(time < 0 ? "no alarm armed" : "alarm delivered at "
              + Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDateTime());
          for (Notification notice : notifications(activity)) {
            System.out.println("notification " + notice.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notice.extras.getCharSequence(Notification.EXTRA_TEXT) + ", opens "
                + shadowOf(notice.contentIntent).getSavedIntent().getComponent().getShortClassName());
          }
          wait = false;
        }
        default -> System.out.println("unknown line");
      }
      show(wait);
    }
    System.out.println("cookie " + android.webkit.CookieManager.getInstance().getCookie(AppServer.ORIGIN));
  }

  /** Prints what is new on screen; when wait, first gives background work up to three seconds. */
  private void show(boolean wait) throws InterruptedException {
    WebView web = web(activity);
    until(() -> dialog() != dialog && dialog() != null || shadowOf(web).getReloadInvocations() != reloads,
        wait ? 3000 : 0);
    if (ShadowToast.getLatestToast() != toast) {
      toast = ShadowToast.getLatestToast();
      System.out.println("toast " + ShadowToast.getTextOfLatestToast());
    }
    AlertDialog shown = dialog();
    if (shown != null && shown != dialog) {
      StringBuilder buttons = new StringBuilder();
      for (int which : BUTTONS) {
        if (shown.getButton(which) != null && shown.getButton(which).getVisibility() == 0) {
          buttons.append(" [").append(shown.getButton(which).getText()).append(']');
        }
      }
      System.out.println("dialog " + shadowOf(shown).getTitle() + ": "
          + shadowOf(shown).getMessage().toString().replace('\n', ' ') + buttons);
    }
    dialog = shown;
    var clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
    String text = clip == null ? null : clip.getItemAt(0).getText().toString();
    if (text != null && !text.equals(copied)) System.out.println("copied " + (copied = text));
    for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
      System.out.println("started " + next.getAction() + " " + next.getData());
      if (next.getData() != null && next.getData().toString().startsWith(AppServer.ORIGIN)) {
        browser = next.getData().toString();
      }
    }
    if (shadowOf(web).getReloadInvocations() != reloads) {
      reloads = shadowOf(web).getReloadInvocations();
      shadowOf(web).performSuccessfulPageLoadClientCallbacks();
      System.out.println("page reloaded");
    }
  }
}
