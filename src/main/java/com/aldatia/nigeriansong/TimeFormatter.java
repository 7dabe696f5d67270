package com.aldatia.nigeriansong;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and seconds, e.g. 75000 gives "1:15". Negative values count as 0.
     */
    static String format(int millis) {
        final int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
