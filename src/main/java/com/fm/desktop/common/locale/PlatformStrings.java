/*
 * A lazily created singleton that loads the localized desktop texts into one StringsDesktop object
 * by reflection. It matches each public field to the resource entry of the same name. Calling
 * initStringsAndArrays fills the fields; before that call, and for any entry it cannot find, a
 * field keeps its own value.
 */
package com.fm.desktop.common.locale;

import com.fm.lib.app.Provider;
import com.fm.platform.wrappers.LocaleStringsBase;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The desktop UI texts. initStringsAndArrays fills each StringsDesktop field from the entry of the
 * same name in the strings resource app/strings/strings[_<language>].properties, in the language
 * of the default Locale; a missing language falls back to app/strings/strings.properties.
 */
public class PlatformStrings extends LocaleStringsBase {

    private static final String TAG = "PlatformStrings";

    private static final String STRINGS_RESOURCE = "app.strings.strings";

    private static PlatformStrings instance = null;

    private final StringsDesktop stringsDesktop = new StringsDesktop();

    public static synchronized PlatformStrings getInstance() {
        if (instance == null) {
            instance = new PlatformStrings();
        }
        return instance;
    }

    private PlatformStrings() {
    }

    public StringsDesktop getStringsDesktop() {
        return stringsDesktop;
    }

    /**
     * A field without an entry keeps its value.
     */
    @Override
    public void initStringsAndArrays() {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(STRINGS_RESOURCE, Locale.getDefault());
            // getFields lists only public fields, including inherited ones, so a non-public field
            // is never filled.
            for (Field field : StringsDesktop.class.getFields()) {
                if (bundle.containsKey(field.getName())) {
                    field.set(stringsDesktop, bundle.getString(field.getName()));
                }
            }
        } catch (Throwable ex) {
            // Any failure, such as a missing bundle, is only logged. Fields already set before the
            // failure stay set.
            Provider.getAppLogger().logError(TAG, "initStringsAndArrays()", ex);
        }
    }
}
