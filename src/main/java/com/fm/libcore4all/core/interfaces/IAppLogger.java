/*
 * Every entry point takes a tag naming the calling class, as the TAG constants of callers do, plus
 * a message.
 */
package com.fm.libcore4all.core.interfaces;

/**
 * Logger handed around the code. t may be null; logError is also used for plain messages.
 */
public interface IAppLogger {

    void logError(String tag, String message, Throwable t);

    void info(String tag, String message);

    // for frequent diagnostic messages
    void infoForSpamLog(String tag, String message, Throwable t);
}
