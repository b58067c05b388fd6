/*
 * A put alone is not persisted; a value is saved only after apply, which putAndSaveMachineKey
 * calls right after its put.
 */
package com.fm.lib.app;

/**
 * The application's private preferences: put stages a value, apply commits and persists.
 */
public interface PrivatePreferences {

    void put(String key, String value) throws Throwable;

    void apply() throws Throwable;

    /**
     * Stored under "uid_key", the same key the installer's machine key is saved with.
     */
    default void putAndSaveMachineKey(String machineKey) throws Throwable {
        put("uid_key", machineKey);
        apply();
    }
}
