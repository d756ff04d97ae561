package com.fenrolio.android.common;

import java.util.Locale;

/**
 * Small display formatters.
 */
public class FormatUtils {

    /**
     * "m:ss" with unbounded minutes, e.g. 5 gives "0:05", 125 gives "2:05" and 3725 gives
     * "62:05". Negative input counts as 0.
     */
    public static String formatMinutesSeconds(int totalSeconds) {
        int seconds = Math.max(totalSeconds, 0);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
