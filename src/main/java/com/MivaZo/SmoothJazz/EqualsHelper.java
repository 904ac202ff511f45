package com.MivaZo.SmoothJazz;

final class EqualsHelper {
    private EqualsHelper() {
    }

    // Null-safe: two nulls are equal, a null and a value are not.
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
