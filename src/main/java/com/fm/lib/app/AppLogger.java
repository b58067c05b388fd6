package com.fm.lib.app;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.PrintStream;

/**
 * The library logger: errors go to System.err, info to System.out, one timestamped line each,
 * followed by the stack trace when a throwable is given.
 */
public class AppLogger implements IAppLogger {

    private static final AppLogger instance = new AppLogger();

    public static AppLogger getInstance() {
        return instance;
    }

    private AppLogger() {}

    @Override
    public void logError(String tag, String message, Throwable t) {
        write(System.err, "E", tag, message, t);
    }

    @Override
    public void info(String tag, String message) {
        write(System.out, "I", tag, message, null);
    }

    @Override
    public void infoForSpamLog(String tag, String message, Throwable t) {
        write(System.out, "S", tag, message, t);
    }

    protected void write(PrintStream out, String level, String tag, String message, Throwable t) {
        // Locking the stream keeps a line and its stack trace together when several threads log at
        // once.
        synchronized (out) {
            // The line holds the date, the time with milliseconds, then level/tag: message, for
            // example "... I/Config: save()".
            out.println(String.format("%tF %<tT.%<tL %s/%s: %s", System.currentTimeMillis(), level, tag, message));
            if (t != null) {
                t.printStackTrace(out);
            }
        }
    }
}
