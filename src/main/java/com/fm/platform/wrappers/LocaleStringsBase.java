package com.fm.platform.wrappers;

/**
 * Base of the localized strings holder.
 */
public abstract class LocaleStringsBase {

    /**
     * Loads the strings and string arrays for the current default Locale.
     */
    public abstract void initStringsAndArrays();
}
