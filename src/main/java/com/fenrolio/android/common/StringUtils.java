package com.fenrolio.android.common;

/**
 * App-specific string helpers; general ones come from commons-lang's StringUtils.
 */
public class StringUtils {

    /**
     * Same format as FormatUtils.formatMinutesSeconds: 65 seconds give "1:05".
     */
    public static String formatMinutesSeconds(int totalSeconds) {
        return FormatUtils.formatMinutesSeconds(totalSeconds);
    }
}
