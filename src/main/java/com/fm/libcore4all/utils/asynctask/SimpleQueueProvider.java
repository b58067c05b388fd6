/*
 * A single-consumer work queue: addEvent may be called from any thread and only enqueues, while
 * startThread launches the one worker that takes the Runnables and runs them. Events added before
 * startThread wait in the queue and run once the worker starts.
 */
package com.fm.libcore4all.utils.asynctask;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued Runnables one at a time, in the order they were added, on a worker thread of its own
 * (a daemon thread, never the visual thread). A failing Runnable is logged and the next one runs.
 */
public abstract class SimpleQueueProvider {

    private static final String TAG = "SimpleQueueProvider";

    /**
     * LinkedBlockingQueue is unbounded here, so add never blocks or fails for capacity.
     */
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

    private Thread thread;

    public abstract IAppLogger getAppLogger();

    // a second call does nothing
    public synchronized void startThread() {
        // startThread is synchronized, so two concurrent calls cannot both see null and start two
        // workers.
        if (thread == null) {
            thread = new Thread(this::runQueue, TAG);
            // As a daemon, the worker does not keep the JVM alive, and events still queued at exit
            // never run.
            thread.setDaemon(true);
            thread.start();
        }
    }

    // the worker thread; null until startThread
    protected Thread getThread() {
        return thread;
    }

    // returns the number of events waiting in the queue
    public int addEvent(Runnable runnable) {
        queue.add(runnable);
        // The size is read after adding, so if the worker takes the event in between, this can
        // return 0.
        return queue.size();
    }

    protected void runQueue() {
        while (true) {
            try {
                // take blocks while the queue is empty.
                queue.take().run();
            } catch (InterruptedException ex) {
                getAppLogger().logError(TAG, "The queue thread was interrupted", ex);
                // An interrupt ends the worker for good; thread stays non-null, so startThread
                // will not start another one.
                return;
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "", ex);
            }
        }
    }
}
