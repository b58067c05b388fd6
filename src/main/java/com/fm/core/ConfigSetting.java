/*
 * Jackson-mapped config that skips unknown properties. The auto-update settings are non-null by
 * default, while the update file info is null until set. The static check combines that info with
 * the running build's version name.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.File;

/**
 * The application's config settings that the updater reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigSetting {

    private static final String TAG = "ConfigSetting";

    private AutoUpdateSettings autoUpdateSettings = new AutoUpdateSettings();
    // stored by name "UpdateAppFileInfo"
    @JsonProperty("UpdateAppFileInfo")
    private UpdateAppFileInfo updateAppFileInfo;

    public ConfigSetting() {
    }

    /**
     * True when an installer has been fully downloaded, is still on disk and is of a version other
     * than the running one. Errors are logged and give false.
     */
    public static boolean isNewAppVersionAvailableToInstall(IAppLogger appLogger, ConfigSetting configSetting) {
        boolean result = false;
        try {
            UpdateAppFileInfo info = configSetting.getUpdateAppFileInfo();
            // All three conditions must hold before the disk is touched; null info, an unfinished
            // download or a null path gives false.
            if (info != null && info.isDownloadFinished() && info.getUpdateAppFileLocalFull() != null) {
                boolean fileExists = new File(info.getUpdateAppFileLocalFull()).isFile();
                // Plain equals on the version strings: running 1.2 with a downloaded 1.3 whose
                // file exists gives true, while a downloaded 1.2 gives false. A null version name
                // throws here and ends in the catch.
                boolean otherVersion = !BuildConfigHelper.getInstance().getVersionName().equals(info.getDisplayVersion());
                result = fileExists && otherVersion;
            }
        } catch (Throwable ex) {
            // Catching Throwable turns any failure, including one from File or the version lookup,
            // into false with an empty log message.
            appLogger.logError(TAG, "", ex);
        }
        return result;
    }

    public AutoUpdateSettings getAutoUpdateSettings() {
        return autoUpdateSettings;
    }

    public void setAutoUpdateSettings(AutoUpdateSettings autoUpdateSettings) {
        this.autoUpdateSettings = autoUpdateSettings;
    }

    public UpdateAppFileInfo getUpdateAppFileInfo() {
        return updateAppFileInfo;
    }

    public void setUpdateAppFileInfo(UpdateAppFileInfo updateAppFileInfo) {
        this.updateAppFileInfo = updateAppFileInfo;
    }
}
