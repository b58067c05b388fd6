package com.fm.libcore4all.core.interfaces;

/**
 * Lets a long background job pause between steps and stop when a stop has been requested.
 */
public interface ThreadSleepBreaker {

    // throws when a stop of the thread has been requested
    void throwHandledStopThreadExceptionIfNecessary() throws Throwable;

    // the pause between two steps
    void sleepForStandardInterval() throws Throwable;
}
