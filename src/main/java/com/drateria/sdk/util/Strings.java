package com.drateria.sdk.util;

/**
 * Util class for Strings
 */
public class Strings {

    /**
     * Holds only static helpers and cannot be instantiated.
     */
    private Strings() {}

    /**
     * Checks if string is {@code null} or empty.
     *
     * @param str string to check
     * @return returns {@code true} if string is empty or {@code null}
     */
    public static boolean isEmpty(final CharSequence str) {
        // A string of only whitespace counts as non-empty.
        return str == null || str.length() == 0;
    }
}
