package com.MivaZo.SmoothJazz;

import java.util.Locale;

/**
 * Formats a playback time.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    // "m:ss", or "h:mm:ss" from one hour on. Example: 3723000 ms gives "1:02:03".
    static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
