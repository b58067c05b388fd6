/*
 * Platform services for UI code: running work on the visual thread and telling the operating
 * system apart.
 */
package com.fm.libcore4all.core.interfaces;

public interface VisualUtils {

    // runs the action on the visual thread (inline when already on it) and waits until it has finished
    void publishInMainThreadAsSafeWithWaiting(RunnableWithThrow runnable);

    boolean isWindows();

    boolean isLinux();
}
