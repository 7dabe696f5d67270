package com.aldatia.nigeriansong;

/**
 * Null-safe object helpers.
 */
final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * True when both are null, the same object, or equal by {@link Object#equals}.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
