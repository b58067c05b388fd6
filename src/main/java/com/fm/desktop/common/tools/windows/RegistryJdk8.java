package com.fm.desktop.common.tools.windows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Registry access through the registry calls of java.util.prefs.WindowsPreferences as they are in
 * JDK 8, with int key handles. Windows only.
 */
class RegistryJdk8 {

    private static final int ERROR_SUCCESS = 0;
    private static final int KEY_READ = 0x20019;
    private static final int KEY_WRITE = 0x20006;

    private static Method regOpenKey = null;
    private static Method regCloseKey = null;
    private static Method regQueryValueEx = null;
    private static Method regSetValueEx = null;

    static void init() throws ClassNotFoundException, NoSuchMethodException {
        Class<?> clazz = Class.forName("java.util.prefs.WindowsPreferences");
        regOpenKey = clazz.getDeclaredMethod("WindowsRegOpenKey", int.class, byte[].class, int.class);
        regCloseKey = clazz.getDeclaredMethod("WindowsRegCloseKey", int.class);
        regQueryValueEx = clazz.getDeclaredMethod("WindowsRegQueryValueEx", int.class, byte[].class);
        regSetValueEx = clazz.getDeclaredMethod("WindowsRegSetValueEx", int.class, byte[].class, byte[].class);
        regOpenKey.setAccessible(true);
        regCloseKey.setAccessible(true);
        regQueryValueEx.setAccessible(true);
        regSetValueEx.setAccessible(true);
    }

    /**
     * Returns null when the key or the value does not exist.
     */
    static String readString(int hkey, String key, String valueName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        String result = null;
        int[] handles = (int[]) regOpenKey.invoke(null, hkey, toCstr(key), KEY_READ);
        if (handles[1] == ERROR_SUCCESS) {
            byte[] value = (byte[]) regQueryValueEx.invoke(null, handles[0], toCstr(valueName));
            regCloseKey.invoke(null, handles[0]);
            if (value != null) {
                result = new String(value).trim();
            }
        }
        return result;
    }

    static void writeStringValue(int hkey, String key, String valueName, String value)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        int[] handles = (int[]) regOpenKey.invoke(null, hkey, toCstr(key), KEY_WRITE);
        if (handles[1] != ERROR_SUCCESS) {
            throw new IllegalArgumentException("rc=" + handles[1] + "  key=" + key);
        }
        int rc = (Integer) regSetValueEx.invoke(null, handles[0], toCstr(valueName), toCstr(value));
        regCloseKey.invoke(null, handles[0]);
        if (rc != ERROR_SUCCESS) {
            throw new IllegalArgumentException("rc=" + rc + "  key=" + key + "  value=" + valueName);
        }
    }

    // The registry calls take zero-terminated strings in the system code page.
    private static byte[] toCstr(String str) {
        byte[] bytes = str.getBytes();
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }
}
