/*
 * Stores one reminder owner and one pending alarm in the "tomorrow_menu_v1" preferences and posts
 * the tomorrow's-menu notification when that alarm fires. schedule writes a random token together
 * with day, trigger and end, then arms a one-shot wake-up alarm whose intent carries the token.
 * onReceive posts only if the token still matches, the day is not yet marked notified and the time
 * falls inside the window. cancel drops the schedule keys, while clear also drops owner and
 * notified.
 */
package ru.zenvora.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public final class MenuReminderReceiver extends BroadcastReceiver {
  /**
   * Channel id; the channel itself is first created in onReceive.
   */
  private static final String CHANNEL = "tomorrow_menu";
  private static final int ALARM = 0x105;
  private static final int NOTICE = 0x104;
  private static final int OPEN = 0x106;

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("tomorrow_menu_v1", Context.MODE_PRIVATE);
  }

  private static NotificationManager manager(Context context) {
    return context.getSystemService(NotificationManager.class);
  }

  /**
   * A channel that does not exist yet counts as permitted, because onReceive creates it before
   * posting; a channel the user turned to none does not.
   */
  static boolean permitted(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || !manager(context).areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
        != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
    NotificationChannel channel = manager(context).getNotificationChannel(CHANNEL);
    return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  static boolean enabled(Context context, String owner) {
    // The stored value defaults to "" when no owner has been saved.
    return owner.equals(prefs(context).getString("owner", ""));
  }

  static void enable(Context context, String owner) {
    // Switching to another owner first wipes the old schedule and its notified marker.
    if (enabled(context, owner)) return;
    clear(context);
    prefs(context).edit().putString("owner", owner).apply();
  }

  static void cancel(Context context) {
    prefs(context).edit().remove("token").remove("day").remove("trigger").remove("end").apply();
    Intent intent = new Intent(context, MenuReminderReceiver.class);
    // FLAG_NO_CREATE only looks up an existing PendingIntent; extras are ignored when matching, so
    // this finds the alarm made with its token extra.
    PendingIntent pending = PendingIntent.getBroadcast(context, ALARM, intent,
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    if (pending != null) {
      context.getSystemService(AlarmManager.class).cancel(pending);
      pending.cancel();
    }
    manager(context).cancel(NOTICE);
  }

  static void clear(Context context) {
    cancel(context);
    // Unlike cancel, this also forgets owner and notified, so the reminder is off and the same day
    // can be notified again.
    prefs(context).edit().clear().apply();
  }

  static void schedule(Context context, MenuReminderWindow.Window window) {
    SharedPreferences prefs = prefs(context);
    // A null window means the date was not tomorrow or it is already 21:00 or later.
    if (window == null || !permitted(context)) { cancel(context); return; }
    if (window.day().equals(prefs.getString("notified", ""))) return;
    // If the same day and end are already armed and the alarm still exists, it is kept, so
    // repeated syncs do not reschedule with a new token.
    if (window.day().equals(prefs.getString("day", ""))
        && window.end() == prefs.getLong("end", 0)
        && PendingIntent.getBroadcast(context, ALARM,
            new Intent(context, MenuReminderReceiver.class),
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE
                | PendingIntent.FLAG_IMMUTABLE) != null) return;
    cancel(context);
    // A fresh token each time makes onReceive ignore any alarm from an earlier schedule.
    String token = UUID.randomUUID().toString();
    prefs.edit().putString("token", token).putString("day", window.day())
        .putLong("trigger", window.trigger()).putLong("end", window.end()).apply();
    PendingIntent pending = PendingIntent.getBroadcast(context, ALARM,
        new Intent(context, MenuReminderReceiver.class).putExtra("token", token),
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    // The inexact idle-allowed alarm may fire late; mayDeliver rejects delivery at or after end.
    context.getSystemService(AlarmManager.class).setAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP, window.trigger(), pending);
  }

  @Override public void onReceive(Context context, Intent intent) {
    if (!permitted(context)) return;
    SharedPreferences prefs = prefs(context);
    String token = prefs.getString("token", "");
    String day = prefs.getString("day", "");
    long now = System.currentTimeMillis();
    long end = prefs.getLong("end", 0);
    if (token.isEmpty() || day.isEmpty() || !token.equals(intent.getStringExtra("token"))
        || prefs.getString("owner", "").isEmpty() || day.equals(prefs.getString("notified", ""))
        || !MenuReminderWindow.mayDeliver(now, prefs.getLong("trigger", 0), end)) return;
    manager(context).createNotificationChannel(new NotificationChannel(CHANNEL,
        "Меню на завтра", NotificationManager.IMPORTANCE_DEFAULT));
    Intent open = new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pending = PendingIntent.getActivity(context, OPEN, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // The token is removed and the day marked notified before posting, so a repeat broadcast for
    // that day posts nothing.
    prefs.edit().remove("token").putString("notified", day).apply();
    // The notification dismisses itself at window end; delivered at 20:30 with end at 21:00, the
    // timeout is 1,800,000 ms.
    manager(context).notify(NOTICE, new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.zenvora_notice).setContentTitle("ЕДАМЕР")
        .setContentText("Рацион на завтра готов").setVisibility(Notification.VISIBILITY_PRIVATE)
        .setTimeoutAfter(end - now).setAutoCancel(true).setContentIntent(pending).build());
  }
}
