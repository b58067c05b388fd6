/*
 * Classifies the running operating system from the os.name property, lower-cased with Locale.ROOT
 * so the matches do not depend on the default locale. It tells Android apart through the VM vendor
 * and runtime name. Every call reads the properties again, so nothing is cached.
 */
package com.fm.libcore4all.utils;

import java.util.Locale;

/**
 * Answers from the os.name system property.
 */
public class OSValidator {

    private static final OSValidator instance = new OSValidator();

    public static OSValidator getInstance() {
        return instance;
    }

    private OSValidator() {
    }

    public boolean isWindows() {
        return getOsName().startsWith("windows");
    }

    // macOS, Linux or another Unix, but not Android
    public boolean isMacOrUnixAndNotAndroid() {
        String os = getOsName();
        // These are substring matches, so "linux" hits "nux" and "mac os x" hits "mac".
        boolean macOrUnix = os.contains("mac") || os.contains("nix") || os.contains("nux") || os.contains("aix")
                || os.contains("sunos") || os.contains("bsd");
        return macOrUnix && !isAndroid();
    }

    protected boolean isAndroid() {
        return System.getProperty("java.vm.vendor", "").toLowerCase(Locale.ROOT).contains("android")
                || System.getProperty("java.runtime.name", "").toLowerCase(Locale.ROOT).contains("android");
    }

    protected String getOsName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }
}
