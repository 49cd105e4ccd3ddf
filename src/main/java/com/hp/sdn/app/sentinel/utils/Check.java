/*
 * Static argument checks; each returns normally when the value passes.
 */
package com.hp.sdn.app.sentinel.utils;

/**
 * Argument checks that throw {@link IllegalArgumentException} when they fail.
 */
public final class Check {

    /**
     * The private constructor allows no instances.
     */
    private Check() {
    }

    public static void notNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * A null array and a null element fail with the same message.
     */
    public static void noNullElements(Object[] values, String message) {
        notNull(values, message);
        for (Object v : values) {
            notNull(v, message);
        }
    }

    /**
     * Unlike hasText, whitespace-only text such as " " passes this check.
     */
    public static void hasLength(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Parameter must not be null or empty");
        }
    }

    public static void hasText(String value) {
        hasText(value, "Parameter must not be null, empty or blank");
    }

    public static void hasText(String value, String message) {
        // isBlank also rejects whitespace-only text such as " " or a tab.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
    }
}
