/*
 * A stateless singleton of conversions that map null to empty values and turn strings and
 * throwables into other forms. Parse failures are logged through the caller's logger, not thrown.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConvertUtils {

    private static final String TAG = "ConvertUtils";

    private static final ConvertUtils instance = new ConvertUtils();

    public static ConvertUtils getInstance() {
        return instance;
    }

    private ConvertUtils() {
    }

    // a null array gives an empty list
    public <T> List<T> convertArrayToList(T[] array) {
        List<T> result = new ArrayList<>();
        if (array != null) {
            // Arrays.asList is a fixed-size view of the array, so its elements are copied into a
            // new ArrayList that the caller may change.
            result.addAll(Arrays.asList(array));
        }
        return result;
    }

    public String convertNullToEmptyString(String str) {
        return str == null ? "" : str;
    }

    public <T> List<T> convertNullToEmptyCollection(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    // the full stack trace; the first line is Throwable.toString()
    public String convertThrowableToString(Throwable t) {
        String result = "";
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            result = sw.toString();
        }
        return result;
    }

    public String getExceptionWithoutStack(String prefix, Throwable e) {
        // A null prefix becomes empty, so the result then starts with a space; a null e is printed
        // as "null".
        return convertNullToEmptyString(prefix) + " " + e;
    }

    // null when the text is not a number; a decimal comma is read as a point
    public Float convertStringToFloat(String str, IAppLogger appLogger) {
        Float result = null;
        try {
            // For example, " 3,5 " is trimmed and becomes "3.5", giving 3.5f; null turns into "",
            // which fails to parse, is logged and gives null.
            result = Float.valueOf(convertNullToEmptyString(str).trim().replace(',', '.'));
        } catch (NumberFormatException ex) {
            appLogger.logError(TAG, "convertStringToFloat: " + str, ex);
        }
        return result;
    }

    // "true" in any case gives true, anything else false
    public boolean convertStrToBoolean(String str) {
        return Boolean.parseBoolean(convertNullToEmptyString(str).trim());
    }

    // digits grouped by three, e.g. 16666667 gives "16 666 667"
    public String convertNanosToFineStr(long nanos) {
        // Locale.ROOT fixes the grouping separator as a comma, which is then swapped for a space,
        // so the output does not depend on the default locale.
        return String.format(Locale.ROOT, "%,d", nanos).replace(',', ' ');
    }
}
