/*
 * Looks up UI text by reflection: the enum name of the key selects a public String field of the
 * platform's StringsDesktop object.
 */
package com.fm.lib.Locale;

import com.fm.core.enums.StringKeyFm;
import com.fm.desktop.common.locale.PlatformStrings;
import com.fm.desktop.common.locale.StringsDesktop;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.ILocalization;

/**
 * The UI text table: a key reads the StringsDesktop field of the same name, as filled by the
 * platform strings.
 */
public class Localization implements ILocalization {

    private static final String TAG = "Localization";

    public static final Localization instance = new Localization();

    private Localization() {}

    /**
     * Returns "" (and logs) when StringsDesktop has no field named like the key.
     */
    public static String getString(StringKeyFm key) {
        try {
            // Every failure lands in the catch: no such field, a field that is not a String, or
            // platform strings that are not PlatformStrings. A field that exists but holds null
            // returns null, not "".
            return (String) StringsDesktop.class.getField(key.name()).get(getStringsDesktop());
        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "getString(): no text for the key " + key, ex);
            return "";
        }
    }

    protected static StringsDesktop getStringsDesktop() {
        return ((PlatformStrings) Provider.getPlatformWrapper().getStrings()).getStringsDesktop();
    }
}
