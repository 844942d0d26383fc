/*
 * Turns a duration in milliseconds into a clock string, adding an hours field only from one hour
 * up.
 */
package com.welvilor.orgdangdut2018;

import java.util.Locale;

/**
 * Formats a time in ms for the audio screens as m:ss, or h:mm:ss from one hour up.
 */
public final class TimeFormatter {

    /**
     * For example 61000 gives "1:01" and 3723000 gives "1:02:03"; zero or less gives "0:00".
     */
    public static String format(int millis) {
        if (millis <= 0) {
            return "0:00";
        }
        // Integer division drops the leftover milliseconds, so 61999 gives 61 seconds and "1:01".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 because hours carry the rest: 3723 seconds gives 62 minutes, 62 % 60
        // = 2, and "1:02:03".
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
