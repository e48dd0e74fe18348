/*
 * Negative input shows as 0:00 and part seconds are dropped: 3725000 ms is 3725 s, shown as
 * 1:02:05, while 59999 ms gives 0:59.
 */
package com.PrilaTo.TheBestOf.NFRealMusic;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(final int ms) {
        final int seconds = Math.max(ms, 0) / 1000;
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
