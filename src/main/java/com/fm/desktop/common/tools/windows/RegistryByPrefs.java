/*
 * Reads and writes registry string values by invoking the non-public native registry methods of
 * the JDK preferences class through reflection. The constructor looks the four methods up once for
 * the given handle type. Each call then opens the key, uses the returned handle and closes it. The
 * open call returns an array that holds the handle at index 0 and a result code at index 1.
 */
package com.fm.desktop.common.tools.windows;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Registry access through the registry calls of java.util.prefs.WindowsPreferences, whose key
 * handles are of handleType: long since JDK 9, int in JDK 8. Windows only; on JDK 9 and later it
 * needs --add-opens java.prefs/java.util.prefs=ALL-UNNAMED.
 */
class RegistryByPrefs {

    private static final int ERROR_SUCCESS = 0;
    private static final int KEY_READ = 0x20019;
    private static final int KEY_WRITE = 0x20006;

    private final boolean intHandles;
    private final Method regOpenKey;
    private final Method regCloseKey;
    private final Method regQueryValueEx;
    private final Method regSetValueEx;

    RegistryByPrefs(Class<?> handleType) throws ClassNotFoundException, NoSuchMethodException {
        intHandles = handleType == int.class;
        Class<?> clazz = Class.forName("java.util.prefs.WindowsPreferences");
        regOpenKey = clazz.getDeclaredMethod("WindowsRegOpenKey", handleType, byte[].class, int.class);
        regCloseKey = clazz.getDeclaredMethod("WindowsRegCloseKey", handleType);
        regQueryValueEx = clazz.getDeclaredMethod("WindowsRegQueryValueEx", handleType, byte[].class);
        regSetValueEx = clazz.getDeclaredMethod("WindowsRegSetValueEx", handleType, byte[].class, byte[].class);
        // Needed because the methods are not public; on later JDKs this throws unless the package
        // is opened.
        regOpenKey.setAccessible(true);
        regCloseKey.setAccessible(true);
        regQueryValueEx.setAccessible(true);
        regSetValueEx.setAccessible(true);
    }

    /**
     * Returns null when the key or the value does not exist.
     */
    String readString(long hkey, String key, String valueName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        String result = null;
        Object handles = regOpenKey.invoke(null, handle(hkey), toCstr(key), KEY_READ);
        // A failed open, for example for a missing key, skips both the query and the close and
        // returns null.
        if (((Number) Array.get(handles, 1)).intValue() == ERROR_SUCCESS) {
            byte[] value = (byte[]) regQueryValueEx.invoke(null, Array.get(handles, 0), toCstr(valueName));
            // The handle is closed before the value is checked, so it is released even when the
            // value is missing.
            regCloseKey.invoke(null, Array.get(handles, 0));
            if (value != null) {
                // trim strips control characters such as a trailing zero byte, as well as spaces
                // at either end.
                result = new String(value).trim();
            }
        }
        return result;
    }

    void writeStringValue(long hkey, String key, String valueName, String value)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Object handles = regOpenKey.invoke(null, handle(hkey), toCstr(key), KEY_WRITE);
        int openRc = ((Number) Array.get(handles, 1)).intValue();
        // Unlike readString, a failed open here throws, naming the result code and the key.
        if (openRc != ERROR_SUCCESS) {
            throw new IllegalArgumentException("rc=" + openRc + "  key=" + key);
        }
        int rc = (Integer) regSetValueEx.invoke(null, Array.get(handles, 0), toCstr(valueName), toCstr(value));
        // The handle is closed before rc is checked, so a failed write still releases it.
        regCloseKey.invoke(null, Array.get(handles, 0));
        if (rc != ERROR_SUCCESS) {
            throw new IllegalArgumentException("rc=" + rc + "  key=" + key + "  value=" + valueName);
        }
    }

    private Object handle(long hkey) {
        // With int handles, the long is narrowed to int and boxed as Integer to match the
        // looked-up parameter type; otherwise it is boxed as Long.
        return intHandles ? (Object) (int) hkey : (Object) hkey;
    }

    // The registry calls take zero-terminated strings in the system code page.
    private static byte[] toCstr(String str) {
        // Encodes in the platform default charset. Java zero-fills the new array, which is one
        // byte longer than the encoded text, so its last byte is the terminator.
        byte[] bytes = str.getBytes();
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }
}
