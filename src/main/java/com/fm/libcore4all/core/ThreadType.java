/*
 * Tells whether the current thread is the JavaFX Application Thread and offers guards that throw a
 * checked Exception, naming the current thread, when a call is made on the wrong side;
 * getCurrentThreadType maps the same test onto ThreadTypeEnum.
 */
package com.fm.libcore4all.core;

import com.fm.libcore4all.core.enums.ThreadTypeEnum;

import javafx.application.Platform;

/**
 * Thread checks. The visual thread is the JavaFX Application Thread.
 */
public class ThreadType {

    public static boolean isVsualThread() {
        return Platform.isFxApplicationThread();
    }

    public static ThreadTypeEnum getCurrentThreadType() {
        // Any thread other than the JavaFX Application Thread, whatever its role, is reported as
        // BACKGROUND.
        return isVsualThread() ? ThreadTypeEnum.VISUAL : ThreadTypeEnum.BACKGROUND;
    }

    // throws when called on the visual thread
    public static void checkNoVisualThread() throws Exception {
        if (isVsualThread()) {
            throw new Exception("This call is not allowed on the visual thread: " + Thread.currentThread().getName());
        }
    }

    // throws when called off the visual thread
    public static void checkVisualThread() throws Exception {
        if (!isVsualThread()) {
            throw new Exception("This call must run on the visual thread, not on: " + Thread.currentThread().getName());
        }
    }
}
