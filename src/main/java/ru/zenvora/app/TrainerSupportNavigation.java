/*
 * Allows a user-initiated, non-redirected main-frame GET only to the single fixed support link,
 * and only while available is true.
 */
package ru.zenvora.app;

final class TrainerSupportNavigation {
    private static final String TARGET = "https://t.me/example_nutrition_bot?start=feedback";

    private TrainerSupportNavigation() {
    }

    static boolean accepts(
            boolean mainFrame, boolean userInitiated, boolean available,
            boolean redirected, String method, String url) {
        return mainFrame && userInitiated && available && !redirected
                && "GET".equals(method) && TARGET.equals(url);
    }
}
