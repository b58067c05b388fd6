/*
 * The object that PlatformProvider.initPlatformWrapper makes and Provider.getPlatformWrapper
 * returns. Library classes such as Config, Localization, PlayerProvider and AppManager get their
 * OS-facing services from it.
 */
package com.fm.lib.platform;

import com.fm.core.AudioDeviceInfo;
import com.fm.core.enums.AppCloseSource;
import com.fm.core.interfaces.IFileStorage;
import com.fm.core.interfaces.ISPPlayerProvider;
import com.fm.core.interfaces.Preferences;
import com.fm.lib.platform.Interfaces.AppVersionUpdater;
import com.fm.lib.platform.Interfaces.AudioManagerWrapper;
import com.fm.lib.platform.Interfaces.CryptoManager;
import com.fm.lib.platform.Interfaces.DebugLogger;
import com.fm.lib.platform.Interfaces.IPlayerFactory;
import com.fm.lib.platform.Interfaces.SystemWrapper;
import com.fm.libcore4all.core.enums.WsSupportTypeEnum;
import com.fm.libcore4all.core.interfaces.SQLITE;
import com.fm.libcore4all.core.interfaces.VisualUtils;
import com.fm.libcore4all.utils.CrashInfo;
import com.fm.platform.interfaces.SystemMessages;
import com.fm.platform.wrappers.LocaleStringsBase;

import io.reactivex.Scheduler;

/**
 * The platform layer (file storage, system, players, crypto, UI thread...). The desktop
 * implementations are AbstractPlatformWrapper and its Windows and Linux subclasses.
 */
public interface PlatformWrapper {

    Scheduler getUIScheduler();

    AudioManagerWrapper getAudioManager();

    Preferences getPreferences();

    DebugLogger getDebugLogger();

    SQLITE.SQLITEDatabaseHelper getDatabaseHelper();

    CryptoManager getCryptoManager();

    SystemMessages getSystemMessages();

    /**
     * AppManager.restartApp passes the crash record with this restart already counted, and passes
     * the delay on unchanged.
     */
    void scheduleRestartApp(AppCloseSource appCloseSource, int delayRestart, CrashInfo crashInfo);

    void rebootSystem(AppCloseSource appCloseSource);

    int getAvailableProcessors();

    /**
     * Localization casts the result to PlatformStrings and falls back to "" when that fails.
     */
    LocaleStringsBase getStrings();

    SystemWrapper getSystem();

    /**
     * Its application folder is the root from which Config derives the config file, caches, logs
     * and the other folders.
     */
    IFileStorage getFileStorage();

    /**
     * PlayerProvider asks it only until a player of each kind has been made.
     */
    IPlayerFactory getPlayerFactory();

    AppVersionUpdater getAppVersionUpdater();

    void generateFatalErrorToCrashCase2();

    /**
     * MonitorStateSenderTask hands this out statically.
     */
    VisualUtils getVisualUtils();

    boolean supportsStreaming();

    AudioDeviceInfo getAudioDeviceInfo();

    void createAudioJackListener();

    AudioDeviceInfo updateAndGetAudioDeviceInfo() throws Throwable;

    WsSupportTypeEnum getWsSupportTypeEnum();

    void migratePlayerSettingsToNewFolderUnderAndroidAsSafe();

    ISPPlayerProvider getISPPlayerProvider();

    void updateNewScreenOrientationUnderAndrInBackThread() throws Throwable;
}
