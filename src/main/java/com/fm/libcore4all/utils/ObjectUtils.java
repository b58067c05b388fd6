/*
 * Null-tolerant equality check that delegates to Objects.equals.
 */
package com.fm.libcore4all.utils;

import java.util.Objects;

public class ObjectUtils {

    // both null gives true, one null gives false
    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
