/*
 * A shared atomic counter: increment returns the new value, so the first call gives 1, while
 * getCurrentValue only reads it.
 */
package com.fm.libcore4all.core;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe counter starting at 0. It wraps around on overflow, so compare readings for equality only.
 */
public class CyclicLongSequence {

    private final AtomicLong value = new AtomicLong(0L);

    public long increment() {
        return value.incrementAndGet();
    }

    public long getCurrentValue() {
        return value.get();
    }
}
