/*
 * Public mutable fields with no logic; both start at zero.
 */
package com.fm.libcore4all.utils;

/**
 * Crash-loop data passed between restarts: when the sequence of crashes started and how many there were.
 */
public class CrashInfo {

    public long crashSequenceStartTime;
    public int crashSequenceCount;
}
