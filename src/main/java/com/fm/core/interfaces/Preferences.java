/*
 * Offers a get and put pair, under string keys, for each of three value types: strings, booleans
 * and longs.
 */
package com.fm.core.interfaces;

/**
 * Persisted key-value preferences; the default is returned for a missing key.
 */
public interface Preferences {

    String getString(String key, String defaultValue);

    void putString(String key, String value);

    boolean getBoolean(String key, boolean defaultValue);

    void putBoolean(String key, boolean value);

    long getLong(String key, long defaultValue);

    void putLong(String key, long value);
}
