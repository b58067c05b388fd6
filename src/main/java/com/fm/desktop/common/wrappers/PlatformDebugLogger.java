/*
 * Implements the debug logger on java.util.logging. Each tag maps to a named Logger that gets its
 * own console handler on first use, and e and w log at SEVERE and WARNING, with or without a
 * throwable.
 */
package com.fm.desktop.common.wrappers;

import com.fm.lib.platform.Interfaces.DebugLogger;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PlatformDebugLogger implements DebugLogger {

    public static Logger getLogger(String tag) {
        // Logger.getLogger returns the same instance for a name, so the handler check below holds
        // across calls.
        Logger log = Logger.getLogger(tag);
        // add the console handler only once per logger; the root logger's console handler is
        // left out, so each message is printed once
        if (log.getHandlers().length == 0) {
            ConsoleHandler handler = new ConsoleHandler();
            // With the handler at ALL, only the logger's own level filters messages, and SEVERE
            // and WARNING pass the usual INFO default.
            handler.setLevel(Level.ALL);
            log.addHandler(handler);
            log.setUseParentHandlers(false);
        }
        return log;
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        getLogger(tag).log(Level.SEVERE, msg, tr);
    }

    @Override
    public void e(String tag, String msg) {
        getLogger(tag).log(Level.SEVERE, msg);
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
        getLogger(tag).log(Level.WARNING, msg, tr);
    }

    @Override
    public void w(String tag, String msg) {
        getLogger(tag).log(Level.WARNING, msg);
    }

}
