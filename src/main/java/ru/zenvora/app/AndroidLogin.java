/*
 * Runs a sign-in handshake between this device and the server. start creates a request by sending
 * a SHA-256 challenge and shows the returned eight-digit code; the user copies it and opens the
 * verification URL in a browser. On the next onResume, finish exchanges the request id and the
 * secret verifier for one session cookie and stores it in the WebView cookie store before running
 * the ready callback. Network calls run one at a time on a background worker through post, and
 * their results come back to the UI thread through ui. The busy, opened and closed flags stop
 * calls from overlapping, and clear resets the request after a cancel, a failure or a success.
 */
package ru.zenvora.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The owning activity must forward onResume after the browser returns, and must call close to stop
 * background work and later dialogs.
 */
final class AndroidLogin {
    private static final String ORIGIN = "https://app.example";
    private static final String PREFIX = "/api/v1/auth/android/";

    private final Activity activity;
    private final Runnable ready;
    /**
     * A single thread runs the calls in order, so a cancel queued after a start or finish waits
     * behind it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * requestId, verifier, code and url are set together on the UI thread and cleared together by
     * clear; a non-null requestId means a request is live.
     */
    private String requestId;
    private String verifier;
    private String code;
    private String url;
    /**
     * True while a network call or cookie write is pending, so start and finish ignore repeated
     * taps.
     */
    private boolean busy;
    /**
     * Marks that the browser was launched, so the next onResume triggers exactly one exchange.
     */
    private boolean opened;
    /**
     * Set only by close and never reset, so every later callback becomes a no-op.
     */
    private boolean closed;

    AndroidLogin(Activity activity, Runnable ready) {
        this.activity = activity;
        this.ready = ready;
    }

    /**
     * Results that arrive after close, or while the activity is finishing or destroyed, are
     * dropped instead of touching its windows.
     */
    private void ui(Runnable action) {
        activity.runOnUiThread(() -> {
            if (!closed && !activity.isFinishing() && !activity.isDestroyed()) action.run();
        });
    }

    /**
     * URL-safe, unpadded and unwrapped, so 32 bytes always become 43 characters, the length the id
     * and cookie patterns expect.
     */
    private static String encode(byte[] bytes) {
        return Base64.encodeToString(
                bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    void start() {
        if (busy || closed) return;
        // An existing request is shown again rather than replaced, so the code the user already
        // has stays valid.
        if (requestId != null) {
            showCode();
            return;
        }
        busy = true;
        Toast.makeText(activity, "Подключаем вход…", Toast.LENGTH_SHORT).show();
        worker.execute(() -> {
            try {
                // The random verifier stays on the device; only its SHA-256 hash is sent.
                var bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                // The verifier is the 43-character string; the challenge hashes its ASCII bytes
                // and encodes the 32-byte digest the same way.
                var verifierValue = encode(bytes);
                var challenge = encode(MessageDigest.getInstance("SHA-256")
                        .digest(verifierValue.getBytes(StandardCharsets.US_ASCII)));
                var response = post("requests",
                        new JSONObject().put("challenge", challenge));
                var body = response.body;
                var created = body.getString("request_id");
                var confirmation = body.getString("confirmation_code");
                var verification = body.getString("verification_url");
                // Any mismatch throws into the catch below, so nothing is stored. The browser
                // therefore opens only the exact URL built from the known origin and the validated
                // id.
                if (body.getInt("schema_version") != 1 ||
                        !created.matches("[A-Za-z0-9_-]{43}") ||
                        !confirmation.matches("[0-9]{8}") ||
                        !verification.equals(ORIGIN + PREFIX + "authorize?request=" + created)) {
                    throw new IOException("Некорректный ответ входа.");
                }
                ui(() -> {
                    busy = false;
                    requestId = created;
                    verifier = verifierValue;
                    code = confirmation;
                    url = verification;
                    showCode();
                });
            } catch (Exception unavailable) {
                // Covers network, JSON and validation errors; failed clears all state, so the next
                // start creates a fresh request.
                failed("Не удалось начать вход. Проверьте интернет. Если Android-вход ещё не включён на сервере, попробуйте позднее.");
            }
        });
    }

    private void showCode() {
        if (closed || requestId == null) return;
        new AlertDialog.Builder(activity)
                .setTitle("Вход через Telegram")
                .setMessage("Код: " + code + "\n\n"
                        + "Откроется системный браузер. Войдите через "
                        + "Telegram, вставьте этот код и подтвердите Android-вход. "
                        + "Затем вернитесь в приложение. Не используйте чужие коды.")
                .setPositiveButton("Скопировать и открыть", (d, w) -> {
                    // The code is copied first so the user can paste it on the page the browser
                    // opens.
                    var clipboard = (ClipboardManager) activity
                            .getSystemService(Activity.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(
                            ClipData.newPlainText("Код входа ЕДАМЕР", code));
                    // Set before launching, and reset if no browser exists, so onResume never
                    // exchanges a request that was never shown.
                    opened = true;
                    try {
                        activity.startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException unavailable) {
                        opened = false;
                        failed("Не найден браузер для входа.");
                    }
                })
                .setNegativeButton("Отмена", (d, w) -> cancel())
                .setOnCancelListener(d -> cancel())
                .show();
    }

    void onResume() {
        // opened is cleared first, so repeated resumes do not repeat the exchange.
        if (opened && !busy && !closed) {
            opened = false;
            finish();
        }
    }

    private void finish() {
        if (busy || closed || requestId == null) return;
        busy = true;
        // The id and verifier are copied to locals because clear or cancel on the UI thread can
        // null the fields while the worker runs.
        var id = requestId;
        var verifierValue = verifier;
        worker.execute(() -> {
            try {
                var response = post("exchange", new JSONObject()
                        .put("request_id", id)
                        .put("verifier", verifierValue));
                var body = response.body;
                if (body.getInt("schema_version") != 1) {
                    throw new IOException("Invalid response");
                }
                var state = body.getString("state");
                // The request stays live: the dialog can reopen the browser, call finish again or
                // cancel.
                if (state.equals("pending")) {
                    ui(() -> {
                        busy = false;
                        new AlertDialog.Builder(activity)
                                .setTitle("Вход ещё не подтверждён")
                                .setMessage("Завершите подтверждение кода в браузере и вернитесь сюда.")
                                .setPositiveButton("Открыть браузер", (d, w) -> showCode())
                                .setNeutralButton("Проверить", (d, w) -> finish())
                                .setNegativeButton("Отмена", (d, w) -> cancel())
                                .show();
                    });
                    return;
                }
                // Any other state, or a ready state without an accepted cookie, counts as a
                // failure.
                if (!state.equals("ready") || response.cookie == null) {
                    throw new IOException("Missing session cookie");
                }
                ui(() -> {
                    var cookie = response.cookie;
                    // Clearing first stops a second exchange of this request; busy stays true
                    // until the cookie write reports back.
                    clear();
                    busy = true;
                    CookieManager.getInstance().setCookie(
                            ORIGIN, cookie, success -> {
                                if (closed) {
                                    return;
                                }
                                if (!success) {
                                    failed("Не удалось сохранить вход на этом устройстве.");
                                    return;
                                }
                                busy = false;
                                // flush pushes the new cookie to persistent storage before ready
                                // lets the caller use the session.
                                CookieManager.getInstance().flush();
                                ready.run();
                            });
                });
            } catch (Exception failure) {
                // The request is dropped rather than retried, as the message tells the user.
                failed("Результат входа не подтверждён. Начните новую попытку. "
                        + "Предыдущий запрос автоматически не повторяется.");
            }
        });
    }

    /**
     * Local state is cleared at once; the server is told on the worker if a request existed, and
     * its errors are ignored.
     */
    private void cancel() {
        var id = requestId;
        var verifierValue = verifier;
        clear();
        if (id != null && !closed) {
            worker.execute(() -> {
                try {
                    post("cancel", new JSONObject()
                            .put("request_id", id)
                            .put("verifier", verifierValue));
                } catch (Exception ignored) {
                }
            });
        }
    }

    /**
     * closed is left alone, so clear can never reopen this object.
     */
    private void clear() {
        requestId = null;
        verifier = null;
        code = null;
        url = null;
        busy = false;
        opened = false;
    }

    /**
     * Goes through ui, so worker threads may call it; the request is cleared before the message
     * shows.
     */
    private void failed(String message) {
        ui(() -> {
            clear();
            new AlertDialog.Builder(activity)
                    .setTitle("Вход в ЕДАМЕР")
                    .setMessage(message)
                    .setPositiveButton("Понятно", null)
                    .show();
        });
    }

    /**
     * Posts JSON to the origin, prefix and action, then returns the parsed body and at most one
     * session cookie.
     */
    private Response post(String action, JSONObject body) throws Exception {
        var connection = (HttpsURLConnection) new URL(
                ORIGIN + PREFIX + action).openConnection();
        // With redirects off, a redirect reply is not followed and fails the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(12_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        try {
            var bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (var output = connection.getOutputStream()) {
                output.write(bytes);
            }
            // Any status other than 200 fails, including redirects.
            if (connection.getResponseCode() != 200) {
                throw new IOException("Android login unavailable");
            }
            var type = connection.getContentType();
            // A prefix test, so a type such as application/json; charset=utf-8 still passes.
            if (type == null || !type.startsWith("application/json")) {
                throw new IOException("Invalid response type");
            }
            var response = new ByteArrayOutputStream();
            try (var input = connection.getInputStream()) {
                var buffer = new byte[4096];
                int size;
                while ((size = input.read(buffer)) != -1) {
                    // The 64 KiB cap is checked before each write: 63000 bytes held plus a
                    // 4096-byte read makes 67096 and throws.
                    if (response.size() + size > 65536) {
                        throw new IOException("Response too large");
                    }
                    response.write(buffer, 0, size);
                }
            }
            // Accept exactly one session cookie, and only with a strict host-only policy.
            String cookie = null;
            for (var header : connection.getHeaderFields().entrySet()) {
                // The header map holds the status line under a null key, which is skipped here.
                if (header.getKey() == null ||
                        !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
                for (var value : header.getValue()) {
                    // Cookies with other names are ignored; only this one is checked and kept.
                    if (!value.startsWith("__Host-zenvora_session=")) continue;
                    var attributes = value.toLowerCase(Locale.ROOT);
                    // A second copy, a value that is not 43 safe characters, a Domain attribute,
                    // or a missing Secure, HttpOnly or Path=/ rejects the whole response. Each
                    // attribute must end at a semicolon or at the end of the header, so "; Path=/;
                    // Secure; HttpOnly" passes and "; Path=/app" fails.
                    if (cookie != null ||
                            !value.split(";", 2)[0].matches(
                                    "__Host-zenvora_session=[A-Za-z0-9_-]{43}") ||
                            attributes.contains("domain=") ||
                            !attributes.matches(".*;\\s*secure(?:;.*)?") ||
                            !attributes.matches(".*;\\s*httponly(?:;.*)?") ||
                            !attributes.matches(".*;\\s*path=/(?:;.*)?")) {
                        throw new IOException("Invalid cookie policy");
                    }
                    cookie = value;
                }
            }
            // cookie stays null when no session cookie was sent; finish rejects that for the ready
            // state.
            return new Response(new JSONObject(response.toString("UTF-8")), cookie);
        } finally {
            // Runs on every outcome, including the throws above.
            connection.disconnect();
        }
    }

    void close() {
        closed = true;
        clear();
        // shutdownNow interrupts a running call; any result that still arrives is dropped by the
        // closed checks.
        worker.shutdownNow();
    }

    /**
     * Pairs the parsed body with the single accepted cookie, or null.
     */
    private static final class Response {
        final JSONObject body;
        final String cookie;

        Response(JSONObject body, String cookie) {
            this.body = body;
            this.cookie = cookie;
        }
    }
}
