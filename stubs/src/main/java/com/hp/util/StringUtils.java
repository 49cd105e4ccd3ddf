// Stand-in for the SDN controller SDK: com.hp.util.StringUtils.
package com.hp.util;

/**
 * String helpers.
 */
public final class StringUtils {

    /** The platform line separator. */
    public static final String EOL = System.lineSeparator();

    private StringUtils() {
    }

    /** Returns the string, or "" for null. */
    public static String nullIsEmpty(String s) {
        return s == null ? "" : s;
    }
}
