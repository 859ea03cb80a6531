/*
 * Splits whole seconds into hours, minutes and seconds, and picks the short or the long pattern by
 * whether there is a full hour.
 */
package com.ixlerel.dev14664.app730453;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds the way the music controls show it: "m:ss", or
 * "h:mm:ss" from one hour on. For example 65000 gives "1:05" and 3725000 gives "1:02:05".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative input shows as 0:00, and partial seconds are dropped, so 1999 gives 0:01.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // The modulo keeps minutes under an hour: 3725000 ms is 3725 s, which gives 1 hour and 62
        // % 60 = 2 minutes.
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
