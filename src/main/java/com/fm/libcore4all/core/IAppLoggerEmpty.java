/*
 * A no-op IAppLogger for code that needs a logger but must log nothing; every call returns at
 * once, whatever its arguments.
 */
package com.fm.libcore4all.core;

import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * Logger that drops everything.
 */
public class IAppLoggerEmpty implements IAppLogger {

    @Override
    public void logError(String tag, String message, Throwable t) {
    }

    @Override
    public void info(String tag, String message) {
    }

    @Override
    public void infoForSpamLog(String tag, String message, Throwable t) {
    }
}
