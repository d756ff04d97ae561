// Stand-in for Raizlabs CoreUtils' com.raizlabs.coreutils.util.StringUtils (library not served by
// any registry); holds only what this project calls.
package com.raizlabs.coreutils.util;

public class StringUtils {

    /**
     * Joins the string forms of the items with the separator between them, e.g. (", ", [a, b, c])
     * gives "a, b, c". An empty collection gives "".
     */
    public static String join(String separator, Iterable<?> items) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                builder.append(separator);
            }
            builder.append(item);
            first = false;
        }
        return builder.toString();
    }
}
