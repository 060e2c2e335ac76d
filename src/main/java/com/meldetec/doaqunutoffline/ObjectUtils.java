package com.meldetec.doaqunutoffline;

/**
 * Null-safe comparison of two values, used where fields that may be null are compared one by one.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
