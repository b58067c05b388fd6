/*
 * Emptiness tests that treat null like an empty collection or array, so callers need no separate
 * null check.
 */
package com.fm.libcore4all.utils;

import java.util.Collection;

public class CollectionUtilsFm {

    // true for null or no elements
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    // true for null or no elements
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
