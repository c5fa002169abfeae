/*
 * Rebuilds the current time in seconds as the saved issue time plus realtime elapsed since saving,
 * refusing across reboots, a backward clock, or more than 1,209,600 elapsed seconds.
 */
package ru.zenvora.app;

final class OfflineTime {
    static long now(
            long savedIssuedSeconds,
            long savedElapsedMilliseconds,
            long savedBootCount,
            long currentElapsedMilliseconds,
            long currentBootCount) {
        if (savedIssuedSeconds < 0
                || savedElapsedMilliseconds < 0
                || currentBootCount < 0
                || savedBootCount != currentBootCount
                || currentElapsedMilliseconds < savedElapsedMilliseconds) {
            throw new SecurityException("offline_clock_locked");
        }
        // Whole seconds, floored: 65,999 - 5,000 ms gives 60.
        long observedSeconds = (currentElapsedMilliseconds - savedElapsedMilliseconds) / 1000;
        if (observedSeconds > 1_209_600L) throw new SecurityException("offline_expired");
        return Math.addExact(savedIssuedSeconds, observedSeconds);
    }
}
