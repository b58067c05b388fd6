/*
 * Small null-tolerant string helpers: an emptiness test and a list join with an optional trailing
 * separator.
 */
package com.fm.libcore4all.utils;

import java.util.List;

public class StringUtils {

    // true for null or ""
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Joins the items with the separator, e.g. "a b c". With needSeparatorAtEnd the separator is
     * also added after the last item. A null list gives "".
     */
    public static String join(List<String> items, String separator, boolean needSeparatorAtEnd) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                // The separator goes before every item but the first, so ["a","b","c"] with " "
                // gives "a b c".
                if (i > 0) {
                    sb.append(separator);
                }
                sb.append(items.get(i));
            }
            // The isEmpty check keeps an empty list at "" rather than a lone separator; with
            // needSeparatorAtEnd, ["a","b"] gives "a b ".
            if (needSeparatorAtEnd && !items.isEmpty()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }
}
