/*
 * Writes one info line describing a silent update request. The line holds the command, serialized
 * by the application's mapper, and the installer's full local path from the settings.
 */
package com.fm.lib.updater;

import com.fm.core.ConfigSetting;
import com.fm.core.ServerCommand;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.IAppLogger;

public class AppUpdateProvider {

    private static final String TAG = "AppUpdateProvider";

    private static final AppUpdateProvider instance = new AppUpdateProvider();

    public static AppUpdateProvider getInstance() {
        return instance;
    }

    private AppUpdateProvider() {}

    /**
     * Logs the server command that starts a silent update, with the installer it will run.
     * Errors are logged, not thrown.
     */
    public static void writeSomeInfoToSilentUpdateCmdAsSafe(ConfigSetting configSetting, ServerCommand serverCommand) {
        try {
            // The message reads like: Silent update by the server command {...}, installer [path].
            // A null app wrapper, missing update file info or a serialization error ends in the
            // catch below, and then nothing is logged at info level.
            String message = String.format("Silent update by the server command %s, installer [%s]",
                    Provider.getAppWrapper().getJacksonMapper().writeValueAsString(serverCommand),
                    configSetting.getUpdateAppFileInfo().getUpdateAppFileLocalFull());
            getAppLogger().info(TAG, message);
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "writeSomeInfoToSilentUpdateCmdAsSafe()", ex);
        }
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }
}
