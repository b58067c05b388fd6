/*
 * Runs a periodic task on one daemon thread, created in the constructor. Each round calls
 * execActionWhenEventsIsEmpty, then waits on a private lock for determineTimeWaitingMs, which
 * subclasses may override. stopThread sets the flag and notifies the lock, so a waiting loop wakes
 * and exits without sitting out its pause.
 */
package com.fm.providers.tasks;

import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * A background loop for a player: calls execActionWhenEventsIsEmpty(), then waits
 * determineTimeWaitingMs(), until stopThread(). Errors of one round are logged and the loop goes on.
 */
public abstract class PlayerTickThread {

    private static final String TAG = "PlayerTickThread";

    private static final long DEFAULT_TIME_WAITING_MS = 1000;

    private final Thread thread;
    private final Object lock = new Object();
    private volatile boolean stopped = false;

    public PlayerTickThread(String name) {
        // The thread is created here but only started by startThread; a second startThread makes
        // Thread.start throw IllegalThreadStateException.
        thread = new Thread(this::loop, name);
        thread.setDaemon(true);
    }

    public abstract void execActionWhenEventsIsEmpty();

    public abstract IAppLogger getAppLogger();

    /**
     * This is read again on every round, so an override can change the pause as it goes. 0 makes
     * the wait last until stopThread, and a negative value makes Object.wait throw
     * IllegalArgumentException, which ends the thread.
     */
    protected long determineTimeWaitingMs() {
        return DEFAULT_TIME_WAITING_MS;
    }

    public void startThread() {
        thread.start();
    }

    public void stopThread() {
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
        }
    }

    private void loop() {
        while (!stopped) {
            try {
                execActionWhenEventsIsEmpty();
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "", ex);
            }
            try {
                synchronized (lock) {
                    // The flag is checked under the lock, so a stopThread notify cannot fall
                    // between this check and the wait and cost a full pause.
                    if (!stopped) {
                        lock.wait(determineTimeWaitingMs());
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt ends the loop at once, even without stopThread.
                return;
            }
        }
    }
}
