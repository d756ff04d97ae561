package com.fenrolio.android.database;

import com.raizlabs.coreutils.util.StringUtils;

import java.util.Arrays;

public class DBUtils {

    /**
     * Returns a string in the format: {@code string1, string2, string3...}
     *
     * @param stringArr the array of string to convert
     * @return the strings joined with ", "
     */
    public static String createAllColumnsString(String... stringArr) {
        // Joins with a comma and space, e.g. ("a", "b", "c") gives "a, b, c".
        return StringUtils.join(", ", Arrays.asList(stringArr));
    }
}
