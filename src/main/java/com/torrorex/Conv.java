package com.torrorex;

import java.util.Date;

/**
 * Lenient conversions of loosely typed values, such as the entries of Druid's stat maps.
 */
public final class Conv {

    /**
     * Not instantiated: only static conversions.
     */
    private Conv() {
    }

    /**
     * The text of a value; null gives the empty string.
     */
    public static String NS(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * The long of a value: a number's long value, a date's epoch millis, text parsed as a long;
     * null gives 0.
     */
    public static long NL(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            // A fraction is cut toward zero: 2.9 gives 2.
            return ((Number) value).longValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        // Text is trimmed first, so " 42 " gives 42; text that is not a whole number throws
        // NumberFormatException.
        return Long.parseLong(value.toString().trim());
    }
}
