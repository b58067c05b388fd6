/*
 * Like Runnable, but run may throw any Throwable, so callers must catch it, as RunnableAsSafe
 * does.
 */
package com.fm.libcore4all.core.interfaces;

@FunctionalInterface
public interface RunnableWithThrow {

    void run() throws Throwable;
}
