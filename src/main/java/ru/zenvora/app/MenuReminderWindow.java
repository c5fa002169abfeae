/*
 * Computes today's 18:00–21:00 local window for the evening reminder about the given tomorrow and
 * tests whether delivery may happen now.
 */
package ru.zenvora.app;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

final class MenuReminderWindow {
  record Window(String day, long trigger, long end) { }

  static Window forTomorrow(Instant now, ZoneId zone, LocalDate tomorrow) {
    LocalDate today = now.atZone(zone).toLocalDate();
    // Example: at 17:30 the trigger is 18:00; at 20:00 it is now; at 21:30, or when tomorrow is
    // not the next day, the result is null.
    if (!today.plusDays(1).equals(tomorrow)) return null;
    Instant opens = today.atTime(18, 0).atZone(zone).toInstant();
    Instant closes = today.atTime(21, 0).atZone(zone).toInstant();
    Instant trigger = now.isBefore(opens) ? opens : now;
    return trigger.isBefore(closes)
        ? new Window(today.toString(), trigger.toEpochMilli(), closes.toEpochMilli())
        : null;
  }

  static boolean mayDeliver(long now, long trigger, long end) {
    // A trigger of 0, which is the default when none is stored, never delivers.
    return trigger > 0 && now >= trigger && now < end;
  }
}
