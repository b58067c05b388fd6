package com.fm.desktop.common.helpers;

import com.fm.desktop.common.tools.linux.LinuxPlatformTools;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CrashInfo;
import com.fm.libcore4all.utils.StringUtils;

public class ProcessParamsHelper {

    private static final String TAG = ProcessParamsHelper.class.getSimpleName();

    /**
     * If detected crash recovered start
     * - load data about crash from runtime
     * - log about this
     */
    public static void processCrashParams() {
        //chech inputted time crash start
        if (ArgsHelper.getInstance().argExists("/crashtime")) {
            //create model to transfer crash data
            CrashInfo ci = new CrashInfo();
            //restore crash start time
            ci.crashSequenceStartTime =
                    Long.valueOf(ArgsHelper.getInstance().getArgValue("/crashtime"));
            //check inputted count crashes in sequence
            if (ArgsHelper.getInstance().argExists("/crashcount")) {
                //restore crash sequence count
                ci.crashSequenceCount =
                        Integer.valueOf(ArgsHelper.getInstance().getArgValue("/crashcount"));
            }
            // Crash info is stored only when /crashtime exists, and /crashcount alone is ignored.
            // Non-numeric values throw NumberFormatException from valueOf, which is not caught
            // here.
            AppManager.getInstance().setCrashInfo(ci);
            //log about this
            String message = String.format(
                    "processCrashParams() - crash recovery detected: crash time = %s, crash count = %s",
                    ci.crashSequenceStartTime, ci.crashSequenceCount
            );
            // Logged at error level with no throwable, so the recovered start shows up in error
            // logs.
            getAppLogger().logError(TAG, message, null);
        }
    }

    /**
     * Get app logger
     */
    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    public static void processCacheDirParam() {
        if (ArgsHelper.getInstance().argExists("/cachedir")) {
            // The comparison ignores case, so "C:\Cache" against "c:\cache" neither changes nor
            // saves the config. Only a real difference is written and saved.
            if (!ArgsHelper.getInstance().getArgValue("/cachedir").toLowerCase()
                    .equals(Config.getInstance().params.cache_path.toLowerCase())) {
                Config.getInstance().params.cache_path = ArgsHelper.getInstance().getArgValue("/cachedir");
                Config.getInstance().save();
            }
        }
    }

    /**
     * Errors from the argument are logged and startup goes on. The file system read below runs
     * whether or not /machinekey was given.
     */
    public static void processMachineKeyParam() {
        if (ArgsHelper.getInstance().argExists("/machinekey")) {
            try {
                // Trimmed first, so a value of only spaces counts as empty and is skipped.
                String machineKey = ArgsHelper.getInstance().getArgValue("/machinekey").trim();
                //skip, if input empty value
                if (StringUtils.isEmpty(machineKey) == false) {
                    //Save inputted machine key if all ok
                    Provider.getAppWrapper().getPrivatePreferences().putAndSaveMachineKey(machineKey);
                }
            } catch (Throwable e) {
                getAppLogger().logError(TAG, "processMachineKeyParam(): ", e);
            }
        }
        //Try to read machine key from file system
        LinuxPlatformTools.readMachineKeyFromFSAsSafe();
    }

    public static void processKeyParam() {
        if (ArgsHelper.getInstance().argExists("/key")) {
            try {
                // Unlike /machinekey, an empty value is stored as it is.
                String key = ArgsHelper.getInstance().getArgValue("/key").trim();
                //Save inputted license key
                Provider.getAppWrapper().getPrivateSession().setLicenseKey(key);
            } catch (Throwable e) {
                getAppLogger().logError(TAG, "processKeyParam(): ", e);
            }
        }
    }

    /**
     * Ends the JVM with status 0 when /nolaunch is present, so no step called after this one runs.
     */
    public static void processNolaunchParam() {
        //if required exit for installer
        if (ArgsHelper.getInstance().argExists("/nolaunch")) {
            //normal exit from JVM
            System.exit(0);
        }
    }

    /**
     * Returns null when the argument is absent, else the trimmed value.
     */
    public static String getRootDirParam() {
        String result = null;
        if (ArgsHelper.getInstance().argExists("/rootdir")) {
            result = ArgsHelper.getInstance().getArgValue("/rootdir").trim();
        }
        return result;
    }

    /**
     * Trimmed here, while processCacheDirParam compares and stores the untrimmed value.
     */
    public static String getCacheDirParam() {
        if (ArgsHelper.getInstance().argExists("/cachedir")) {
            return ArgsHelper.getInstance().getArgValue("/cachedir").trim();
        }
        return null;
    }

}
