/*
 * Adapts a RunnableWithThrow, whose run may throw any Throwable, into a plain Runnable for
 * executors and schedulers.
 */
package com.fm.libcore4all.core;

import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithThrow;

/**
 * Runs the action and logs any Throwable with the given logger instead of propagating it.
 */
public class RunnableAsSafe implements Runnable {

    private static final String TAG = "RunnableAsSafe";

    private final IAppLogger appLogger;
    private final RunnableWithThrow action;

    public RunnableAsSafe(IAppLogger appLogger, RunnableWithThrow action) {
        this.appLogger = appLogger;
        this.action = action;
    }

    @Override
    public void run() {
        try {
            action.run();
        } catch (Throwable ex) {
            // Catching Throwable also swallows Errors, so the thread running this task keeps
            // going; the message is empty and only the throwable carries the detail.
            appLogger.logError(TAG, "", ex);
        }
    }
}
