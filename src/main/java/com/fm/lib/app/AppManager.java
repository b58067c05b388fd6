/*
 * Exposes UI text and the two ways the process ends. closeApplication logs, sleeps, then exits
 * with status 0 or 2. restartApp hands the platform wrapper a crash record for the relaunch,
 * counting on from the record that setCrashInfo stored at start.
 */
package com.fm.lib.app;

import com.fm.core.enums.AppCloseSource;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CrashInfo;

/**
 * Application-level actions: UI text, closing and restarting the application.
 */
public class AppManager {

    private static final String TAG = "AppManager";

    /** Exit status of a normal close. */
    private static final int EXIT_STATE_0 = 0;
    /** Exit status of a close that a restart follows (a service manager sees a non-zero status). */
    private static final int EXIT_STATE_2 = 2;

    private static final AppManager instance = new AppManager();

    /**
     * Null until setCrashInfo is called; while it is null, a restart starts a new sequence. It is
     * volatile so a value set on one thread is seen by the thread that calls restartApp.
     */
    private volatile CrashInfo crashInfo = null;

    public static AppManager getInstance() {
        return instance;
    }

    private AppManager() {}

    public String getString(StringKeyFm key) {
        return Localization.getString(key);
    }

    /**
     * Normal close: waits delayMs, then System.exit(0), so shutdown hooks run.
     */
    public void closeApplicationWithState0(AppCloseSource appCloseSource, int delayMs) {
        closeApplication(appCloseSource, delayMs, EXIT_STATE_0);
    }

    /**
     * Close for a restart: waits delayMs, then System.exit(2), so the relaunching shutdown hook
     * runs.
     */
    public void closeApplicationWithState2(AppCloseSource appCloseSource, int delayMs) {
        closeApplication(appCloseSource, delayMs, EXIT_STATE_2);
    }

    /**
     * Restarts the whole application through the platform wrapper. The relaunch gets the crash
     * sequence with this restart counted: a new sequence starting now, or the kept one plus one.
     */
    public void restartApp(AppCloseSource appCloseSource, int delayRestart) {
        CrashInfo next = new CrashInfo();
        // Read once into a local so that both fields below come from the same object, even if
        // setCrashInfo runs meanwhile. For example, a kept count of 3 gives 4 with the kept start
        // time; with no record the count is 1 and the sequence starts now.
        CrashInfo current = crashInfo;
        next.crashSequenceStartTime = current != null ? current.crashSequenceStartTime : System.currentTimeMillis();
        next.crashSequenceCount = (current != null ? current.crashSequenceCount : 0) + 1;
        Provider.getPlatformWrapper().scheduleRestartApp(appCloseSource, delayRestart, next);
    }

    /**
     * Keeps the crash sequence this process was started with.
     */
    public void setCrashInfo(CrashInfo crashInfo) {
        this.crashInfo = crashInfo;
    }

    protected void closeApplication(AppCloseSource appCloseSource, int delayMs, int exitState) {
        getAppLogger().info(TAG, String.format("closeApplication(): source = %s, delayMs = %d, exit state = %d",
                appCloseSource, delayMs, exitState));
        try {
            // A negative delay is clamped to 0, so -500 exits at once.
            Thread.sleep(Math.max(0, delayMs));
        } catch (InterruptedException ex) {
            // An interrupted wait is only logged; the exit below still happens right away.
            getAppLogger().logError(TAG, "closeApplication(): delay interrupted", ex);
        }
        System.exit(exitState);
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }
}
