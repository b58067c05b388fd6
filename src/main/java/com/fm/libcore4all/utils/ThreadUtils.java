/*
 * Sleep and wait helpers built on Thread.sleep, CountDownLatch and a polling loop, reached through
 * one shared instance.
 */
package com.fm.libcore4all.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {

    private static final long POLL_INTERVAL_MS = 10;

    private static final ThreadUtils instance = new ThreadUtils();

    public static ThreadUtils getInstance() {
        return instance;
    }

    private ThreadUtils() {
    }

    // an interrupt only ends the sleep early; it is not rethrown
    public void safeSleep(long ms) {
        try {
            // Thread.sleep clears the interrupt flag when it throws, and it is not set again here.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    // blocks until the latch reaches 0
    public void awaitFtCicle(CountDownLatch countDownLatch) throws InterruptedException {
        countDownLatch.await();
    }

    // returns when the latch reaches 0 or maxWaitMs has passed
    public void awaitFtCicleAndMaxWaitTime(CountDownLatch countDownLatch, long maxWaitMs) throws InterruptedException {
        // The boolean result of await is dropped, so this method does not tell a timeout apart
        // from the latch reaching 0.
        countDownLatch.await(maxWaitMs, TimeUnit.MILLISECONDS);
    }

    // polls the callable while it returns true, at most maxWaitMs
    public void awaitFtCicleAndMaxWaitTime(Callable<Boolean> needToWait, long maxWaitMs) throws Exception {
        long start = System.currentTimeMillis();
        // The callable runs at least once, even with maxWaitMs 0, and a null result ends the wait
        // like false. With maxWaitMs 25 it is checked at about 0, 10, 20 and 30 ms and stops at
        // the fourth check, since 30 >= 25.
        while (Boolean.TRUE.equals(needToWait.call())) {
            if (System.currentTimeMillis() - start >= maxWaitMs) {
                break;
            }
            // An exception from the callable leaves the loop and propagates to the caller.
            Thread.sleep(POLL_INTERVAL_MS);
        }
    }
}
