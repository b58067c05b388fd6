/*
 * Fire-and-forget background execution on RxJava schedulers. Subclasses supply doInBackground and
 * start it with executeLight, while the static helpers accept any RunnableWithThrow. Every action
 * passes through runAsSafe, which logs failures with the logger from Provider. getObservable gives
 * a one-item stream that callers can chain on to move work onto the io pool.
 */
package com.fm.libcore4all.utils.asynctask;

import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.RunnableWithThrow;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * Background work on RxJava schedulers. Light work runs on the shared io pool; "hard" work gets a
 * thread of its own. Errors are logged, never thrown to the caller.
 */
public abstract class AsyncRXTask {

    private static final String TAG = "AsyncRXTask";

    protected abstract Object doInBackground(Object[] params);

    // starts doInBackground on the io pool and returns at once
    public void executeLight() {
        // The params array is always empty here, and whatever doInBackground returns is dropped.
        doInBackgroundAsSafe(() -> doInBackground(new Object[0]));
    }

    // runs the action on the io pool and returns at once
    public static void doInBackgroundAsSafe(RunnableWithThrow runnable) {
        // No Disposable is kept, so the caller cannot cancel the task once it is scheduled.
        Schedulers.io().scheduleDirect(() -> runAsSafe(runnable));
    }

    // runs the action on a new thread of its own and returns at once
    public static void doInBackgroundHardAsSafe(RunnableWithThrow runnable) {
        // Schedulers.newThread starts a fresh thread for each task, so long work does not hold a
        // thread of the io pool.
        Schedulers.newThread().scheduleDirect(() -> runAsSafe(runnable));
    }

    // emits one item on the io pool, after the caller has subscribed
    public static Observable<Object> getObservable() {
        // subscribeOn moves the subscription, and with it the emission, to an io thread; nothing
        // is emitted until someone subscribes.
        return Observable.just(new Object()).subscribeOn(Schedulers.io());
    }

    protected static void runAsSafe(RunnableWithThrow runnable) {
        try {
            runnable.run();
        } catch (Throwable ex) {
            // The logger is fetched only when a failure occurs, so Provider must be able to supply
            // it by then.
            getAppLogger().logError(TAG, "", ex);
        }
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }
}
