/*
 * An RxJava Scheduler singleton whose workers run zero-delay tasks at once on the caller's thread
 * and hand delayed tasks to one shared daemon thread. Each worker wraps its own worker of that
 * single-thread scheduler, so delayed work from all workers runs serially. Disposing a worker
 * makes it refuse all new tasks.
 */
package com.fm.desktop.common.core;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The "UI" scheduler when there is no GUI (/nogui). As in JavaFxUtilsIVVoid, where publishing to
 * the main thread runs the runnable inline, a task without delay runs inline on the calling
 * thread. A delayed task cannot run inline without blocking the caller, so it runs on one daemon
 * timer thread once the delay has passed.
 */
public class WoGuiScheduler extends Scheduler {

    private static final String TAG = "WoGuiScheduler";

    private static WoGuiScheduler woGuiScheduler = null;

    // A single thread, so delayed tasks run one after another, as they would on a UI thread.
    private final Scheduler timerScheduler = Schedulers.from(Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    }));

    /**
     * Synchronized, so two threads calling this for the first time at once still share one
     * instance and one timer thread.
     */
    public static synchronized WoGuiScheduler getInstance() {
        if (woGuiScheduler == null) {
            woGuiScheduler = new WoGuiScheduler();
        }
        return woGuiScheduler;
    }

    private WoGuiScheduler() {
    }

    @Override
    public Worker createWorker() {
        return new WoGuiWorker(timerScheduler.createWorker());
    }

    private static class WoGuiWorker extends Worker {

        private final Worker timerWorker;
        private volatile boolean disposed = false;

        WoGuiWorker(Worker timerWorker) {
            this.timerWorker = timerWorker;
        }

        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            // Both an inline task and a refused task get an already-disposed handle, since nothing
            // is left to cancel.
            Disposable result = Disposables.disposed();
            if (!disposed) {
                if (delay <= 0) {
                    // Runs before schedule returns, so the caller's code after scheduling already
                    // sees the task's effects.
                    run.run();
                } else {
                    result = timerWorker.schedule(run, delay, unit);
                }
            }
            return result;
        }

        @Override
        public void dispose() {
            // The flag is set first so tasks scheduled from now on are refused. Disposing the
            // timer worker then cancels its pending delayed tasks.
            disposed = true;
            timerWorker.dispose();
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }
    }
}
