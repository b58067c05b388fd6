/*
 * Static entry points to the registry on JDK 8; every call forwards to one shared RegistryByPrefs.
 * init must run first, or the read and write calls throw NullPointerException.
 */
package com.fm.desktop.common.tools.windows;

import java.lang.reflect.InvocationTargetException;

/**
 * The registry backend for JDK 8, whose java.util.prefs.WindowsPreferences takes int key handles.
 */
class RegistryJdk8 {

    private static RegistryByPrefs registry = null;

    static void init() throws ClassNotFoundException, NoSuchMethodException {
        // An int hkey is widened to long for RegistryByPrefs, which narrows it back to int in
        // handle().
        registry = new RegistryByPrefs(int.class);
    }

    static String readString(int hkey, String key, String valueName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        return registry.readString(hkey, key, valueName);
    }

    static void writeStringValue(int hkey, String key, String valueName, String value)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        registry.writeStringValue(hkey, key, valueName, value);
    }
}
