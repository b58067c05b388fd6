/*
 * Keeps one ConfigSetting for the process behind a lazily created singleton. Updates go through
 * reflection on its setters and can optionally write the whole object to the file as JSON. Both
 * reading and writing use the registered application's mapper.
 */
package com.fm.lib.cache;

import com.fm.core.ConfigSetting;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.File;

/**
 * The current config settings of the running application. They are loaded from
 * runtime_cache.json of the application folder on the first getInstance(), and written there when
 * an update asks for it.
 */
public class RuntimeCache {

    private static final String TAG = "RuntimeCache";
    private static final String FILE_NAME = "runtime_cache.json";

    private static RuntimeCache instance = null;

    /**
     * Stays the fresh default object when the file is missing or unreadable. getConfigSetting
     * hands out this same object, so changes made by callers go straight into the cache.
     */
    private ConfigSetting configSetting = new ConfigSetting();

    public static synchronized RuntimeCache getInstance() {
        if (instance == null) {
            instance = new RuntimeCache();
            File file = getFile();
            if (file.exists()) {
                try {
                    // A failure here, including the case where no application is registered yet,
                    // is logged and leaves the defaults in place.
                    instance.configSetting = Provider.getAppWrapper().getJacksonMapper().readValue(file, ConfigSetting.class);
                } catch (Throwable ex) {
                    getAppLogger().logError(TAG, "getInstance(): can not read " + file, ex);
                }
            }
        }
        return instance;
    }

    private RuntimeCache() {}

    public ConfigSetting getConfigSetting() {
        return configSetting;
    }

    /**
     * Sets the settings property paramName (through its setter "set" + paramName) to value, and
     * with needToSave writes the settings to the file. Errors are logged, not thrown.
     */
    public synchronized void updateParameterInConfigSettingsAsSafeWrapper(String paramName, Object value, boolean needToSave) {
        try {
            // The setter must take exactly the runtime class of value. For example, paramName
            // "Volume" with an Integer finds only setVolume(Integer). A null value fails here and
            // is logged.
            configSetting.getClass().getMethod("set" + paramName, value.getClass()).invoke(configSetting, value);
            if (needToSave) {
                Provider.getAppWrapper().getJacksonMapper().writeValue(getFile(), configSetting);
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "updateParameterInConfigSettingsAsSafeWrapper(): " + paramName, ex);
        }
    }

    protected static File getFile() {
        return new File(Config.getAppFolder(), FILE_NAME);
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }
}
