/*
 * Static entry points to the registry on JDK 17; every call forwards to one shared
 * RegistryByPrefs. init must run first, or the read and write calls throw NullPointerException.
 */
package com.fm.desktop.common.tools.windows;

import java.lang.reflect.InvocationTargetException;

/**
 * The registry backend for JDK 17, whose java.util.prefs.WindowsPreferences takes long key handles.
 */
class RegistryJdk17 {

    private static RegistryByPrefs registry = null;

    static void init() throws ClassNotFoundException, NoSuchMethodException {
        // Throws if the preferences class or its long-handle methods cannot be found, which leaves
        // registry null.
        registry = new RegistryByPrefs(long.class);
    }

    static String readString(long hkey, String key, String valueName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        return registry.readString(hkey, key, valueName);
    }

    static void writeStringValue(long hkey, String key, String valueName, String value)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        registry.writeStringValue(hkey, key, valueName, value);
    }
}
