/*
 * Checks the pure rules without an activity: ScreenPane's padding, MenuReminderWindow's evening
 * window, OfflineTime's clock checks, the navigation filters and WebAssetRoute, OfflineLease
 * verification of an envelope built by AppServer.envelope, and the binding of OfflineCipher to its
 * associated data. Each assertion pins one branch with hand-picked numbers.
 */
package ru.zenvora.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import javax.crypto.AEADBadTagException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the jobs rest on, each branch that a fault would break. */
public class RulesTest {
  private static final String DEVICE = "ab".repeat(32);
  private static final String NONCE = "cd".repeat(32);

  @Test
  public void screenPaneMovesTheEdgeThatTheSpanCoversMore() {
    // Portrait 600 by 1000 with 50 inset top and bottom: the span 800 to 1000 sits in the lower
    // half, so the bottom padding becomes 1000 - 800 = 200 and the top keeps its inset.
    assertArrayEquals(new int[] {0, 50, 0, 200}, ScreenPane.fit(600, 1000, 0, 50, 0, 50, false, 800, 1000));
    assertArrayEquals(new int[] {0, 300, 0, 50}, ScreenPane.fit(600, 1000, 0, 50, 0, 50, false, 0, 300));
    assertArrayEquals(new int[] {300, 0, 0, 0}, ScreenPane.fit(1000, 600, 0, 0, 0, 0, true, 0, 300));
    // Here the span reaches only 1000 - 960 = 40 into the bottom, less than the 50 inset, so the
    // inset stays; in the next case a span that starts after it ends changes nothing.
    assertArrayEquals(new int[] {0, 50, 0, 50}, ScreenPane.fit(600, 1000, 0, 50, 0, 50, false, 960, 1000));
    assertArrayEquals(new int[] {0, 50, 0, 50}, ScreenPane.fit(600, 1000, 0, 50, 0, 50, false, 300, 200));
  }

  @Test
  public void reminderWindowOpensAtSixAndClosesAtNine() {
    ZoneId zone = ZoneId.of("Europe/Moscow");
    LocalDate tomorrow = LocalDate.of(2026, 12, 25);
    // Moscow is UTC+3, so 15:00Z on the 24th is 18:00 local on the eve of the 25th, the window's
    // opening.
    Instant six = Instant.parse("2026-12-24T15:00:00Z");
    assertEquals(six.toEpochMilli(), MenuReminderWindow.forTomorrow(six.minusSeconds(1800), zone, tomorrow).trigger());
    Instant eight = six.plusSeconds(7200);
    MenuReminderWindow.Window late = MenuReminderWindow.forTomorrow(eight, zone, tomorrow);
    // At 20:00 local, inside the window, it fires at once, and the window still ends at 21:00,
    // three hours after it opened.
    assertEquals(eight.toEpochMilli(), late.trigger());
    assertEquals(six.plusSeconds(10_800).toEpochMilli(), late.end());
    // At 21:30 the window has closed, and a date other than the day after now also gives null.
    assertNull(MenuReminderWindow.forTomorrow(six.plusSeconds(12_600), zone, tomorrow));
    assertNull(MenuReminderWindow.forTomorrow(six, zone, tomorrow.plusDays(1)));
    assertFalse(MenuReminderWindow.mayDeliver(5, 0, 10));
    assertFalse(MenuReminderWindow.mayDeliver(10, 5, 10));
    assertTrue(MenuReminderWindow.mayDeliver(5, 5, 10));
  }

  @Test
  public void offlineTimeRefusesRebootBackwardClockAndTwoWeeks() {
    // Read as millisecond counts, (65_999 - 5000) / 1000 rounds down to 60 seconds, added to 1000;
    // changing the last value from 1 to 2 locks the clock.
    assertEquals(1060, OfflineTime.now(1000, 5000, 1, 65_999, 1));
    assertEquals("offline_clock_locked",
        assertThrows(SecurityException.class, () -> OfflineTime.now(1000, 5000, 1, 65_999, 2)).getMessage());
    // A fourth value below the second (4999 < 5000) means the clock went back, while 1_209_601_000
    // ms is fourteen days plus one second, past the two-week limit.
    assertEquals("offline_clock_locked",
        assertThrows(SecurityException.class, () -> OfflineTime.now(1000, 5000, 1, 4999, 1)).getMessage());
    assertEquals("offline_expired",
        assertThrows(SecurityException.class, () -> OfflineTime.now(0, 0, 1, 1_209_601_000L, 1)).getMessage());
  }

  @Test
  public void navigationFiltersLetOnlyTheExactUserGet() {
    String pay = "https://auth.robokassa.ru/Merchant/Index.aspx?MerchantLogin=m&OutSum=1&InvId=2&Receipt=r"
        + "&SignatureValue=s&Description=d&Shp_order=0f0c8a52-3d1e-4b7a-9c21-7e4f2a9b6d10";
    assertTrue(RobokassaNavigation.accepts(true, true, false, "GET", pay));
    // Each variant differs by one detail (an explicit port, a missing InvId, a repeated OutSum, an
    // upper-case order id, an empty MerchantLogin, a trailing "&"), so only the exact link passes.
    for (String url : new String[] {pay.replace(".ru/", ".ru:443/"), pay.replace("&InvId=2", ""),
        pay + "&OutSum=1", pay.replace("0f0c", "0F0C"), pay.replace("=m&", "=&"), pay + "&"}) {
      assertFalse(url, RobokassaNavigation.accepts(true, true, false, "GET", url));
    }
    assertFalse(RobokassaNavigation.accepts(true, false, false, "GET", pay));
    assertFalse(RobokassaNavigation.accepts(true, true, true, "GET", pay));
    assertFalse(RobokassaNavigation.accepts(true, true, false, "POST", pay));
    String qa = "https://t.me/example_qa_bot/app?startapp=" + "a".repeat(43);
    assertTrue(TelegramLinkQaNavigation.accepts(true, true, false, "GET", qa));
    // The startapp value must be 43 characters; one fewer is refused.
    assertFalse(TelegramLinkQaNavigation.accepts(true, true, false, "GET", qa.substring(0, qa.length() - 1)));
    String bot = "https://t.me/example_nutrition_bot?start=feedback";
    assertTrue(TrainerSupportNavigation.accepts(true, true, true, false, "GET", bot));
    assertFalse(TrainerSupportNavigation.accepts(true, true, false, false, "GET", bot));
    assertTrue(WebAssetRoute.serverManaged("account-deletion/request.js", true));
    assertFalse(WebAssetRoute.serverManaged("account-deletion/request.js", false));
  }

  @Test
  public void leaseRefusesTamperedPayloadWrongNonceAndExpiry() throws Exception {
    OfflineLease lease = new OfflineLease(
        Files.readAllBytes(Paths.get("src/main/assets/offline-public.pem")), "https://app.example");
    String envelope = AppServer.envelope(new JSONArray(Files.readString(Paths.get("stubs/accounts.json")))
        .getJSONObject(0), DEVICE, NONCE, 1000).toString();
    String payload = new JSONObject(envelope).getString("payload");
    assertEquals(1000, lease.verify(envelope, null, DEVICE, 1000, NONCE).issued);
    JSONObject tampered = new JSONObject(envelope);
    // Changing the payload's last four characters changes the bundle, so it no longer matches the
    // lease's bundle_sha256.
    tampered.put("payload", payload.substring(0, payload.length() - 4) + "AAAA");
    assertThrows(SecurityException.class, () -> lease.verify(tampered.toString(), null, DEVICE, 1000, NONCE));
    assertThrows(SecurityException.class, () -> lease.verify(envelope, null, DEVICE, 1000, "ef".repeat(32)));
    // At 1000 + 7 * 86_400, exactly the lease's exp, verification already fails.
    assertThrows(SecurityException.class, () -> lease.verify(envelope, null, DEVICE, 1000 + 7 * 86_400, NONCE));
  }

  @Test
  public void cipherRefusesAnotherAad() throws Exception {
    SecretKey key = KeyGenerator.getInstance("AES").generateKey();
    byte[] sealed = OfflineCipher.seal("меню".getBytes(StandardCharsets.UTF_8), key, new byte[] {1});
    assertEquals("меню", new String(OfflineCipher.open(sealed, key, new byte[] {1}), StandardCharsets.UTF_8));
    // The same key and ciphertext fail with other associated data, so a sealed copy opens only in
    // the context it was sealed for.
    assertThrows(AEADBadTagException.class, () -> OfflineCipher.open(sealed, key, new byte[] {2}));
  }
}
