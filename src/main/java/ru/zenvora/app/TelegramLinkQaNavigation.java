/*
 * Allows only a user-initiated, non-redirected main-frame GET whose URL is the fixed Telegram app
 * link with a startapp value of exactly 43 base64url characters.
 */
package ru.zenvora.app;

import java.util.regex.Pattern;

final class TelegramLinkQaNavigation {
    private static final Pattern TARGET = Pattern.compile(
            "https://t\\.me/example_qa_bot/app\\?startapp=[A-Za-z0-9_-]{43}");

    private TelegramLinkQaNavigation() {
    }

    static boolean accepts(
            boolean mainFrame, boolean userInitiated, boolean redirected,
            String method, String url) {
        return mainFrame && userInitiated && !redirected && "GET".equals(method)
                && url != null && TARGET.matcher(url).matches();
    }
}
