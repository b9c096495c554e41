/*
 * Turns a millisecond count into the clock text for the player's time views.
 */
package com.garsafen.mp3.chanson;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on. A negative time shows as "0:00".
     */
    public static String format(int ms) {
        // Truncates to whole seconds: 3,725,000 ms is 3725 s, giving 1:02:05, while 59,999 ms
        // gives 0:59.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
