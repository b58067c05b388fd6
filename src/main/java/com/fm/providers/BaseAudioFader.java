/*
 * Steps a value, such as a volume, between two ends on a daemon thread, with a start delay, a
 * fixed duration and cancellation. start launches fadeAsSafe, which waits out the delay and each
 * pause through waitUnlessCancelled. cancel notifies the shared lock, so a waiting fade wakes at
 * once. The started, running, cancelled and changingValue flags are the state shared with callers.
 * Every value sent to setNewVolume is clamped between minValue and maxValue.
 */
package com.fm.providers;

import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.interfaces.IAppLogger;

/**
 * Fades a value on its own thread: after delayMs it runs actionOnStart, then moves the value from
 * getFromValue() to getToValue() over durationMs in steps, calling setNewVolume each step, and
 * calls onFinished() at the end. Both ends are read again at every step. A cancelled fade stops
 * where it is and does not call onFinished(). A fader runs once.
 */
public abstract class BaseAudioFader {

    private static final String TAG = "BaseAudioFader";

    /**
     * This is the longest pause between two steps, which gives at most about 20 updates a second.
     */
    private static final long STEP_MS = 50;

    private final long delayMs;
    private final long durationMs;
    private final float minValue;
    private final float maxValue;
    private final RunnableAsSafe actionOnStart;

    /**
     * lock guards started and cancelled, and it is the monitor the waits sleep on.
     */
    private final Object lock = new Object();
    /**
     * started is only touched under lock, so it needs no volatile, unlike the flags read without
     * it.
     */
    private boolean started = false;
    private volatile boolean running = false;
    private volatile boolean cancelled = false;
    private volatile boolean changingValue = false;

    public BaseAudioFader(long delayMs, long durationMs, float minValue, float maxValue,
                          RunnableAsSafe actionOnStart) {
        this.delayMs = delayMs;
        this.durationMs = durationMs;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.actionOnStart = actionOnStart;
    }

    protected abstract IAppLogger getAppLogger();

    protected abstract float getFromValue();

    protected abstract float getToValue();

    protected abstract void setNewVolume(float volume);

    protected abstract void onFinished();

    /**
     * False when this fader was started before.
     */
    public boolean start() {
        // The test and set happen together under the lock, so two concurrent calls start at most
        // one thread.
        synchronized (lock) {
            if (started) {
                return false;
            }
            started = true;
            // running is set before the thread exists, so isStarted is already true when start
            // returns.
            running = true;
        }
        Thread thread = new Thread(this::fadeAsSafe, TAG);
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public void cancel() {
        synchronized (lock) {
            // A cancel before start makes a later start do nothing, not even actionOnStart,
            // because the first wait then returns false at once.
            cancelled = true;
            lock.notifyAll();
        }
    }

    /**
     * True from start() until the fade has finished or stopped after a cancel.
     */
    public boolean isStarted() {
        return running;
    }

    /**
     * False only while the value is being stepped (not during the delay).
     */
    public boolean isNotInChangingValProgress() {
        return !changingValue;
    }

    private void fadeAsSafe() {
        try {
            if (!waitUnlessCancelled(delayMs)) {
                return;
            }
            if (actionOnStart != null) {
                actionOnStart.run();
            }
            changingValue = true;
            final long startMs = System.currentTimeMillis();
            float fraction = 0f;
            while (fraction < 1f) {
                long elapsedMs = System.currentTimeMillis() - startMs;
                // The fraction comes from clock time, not a step count, so late wakeups skip ahead
                // instead of stretching the fade. With durationMs 1000, at 275 ms the fraction is
                // 0.275, and with from 0 and to 0.8 the value is 0.22. A durationMs of 0 or less
                // jumps to the end value in one step.
                fraction = durationMs <= 0 ? 1f : Math.min(1f, (float) elapsedMs / durationMs);
                // Both ends are read on every step, so a subclass can move them while the fade
                // runs.
                float from = getFromValue();
                float to = getToValue();
                setNewVolume(limit(from + (to - from) * fraction));
                // The pause is the smaller of STEP_MS and the time left; with 30 ms left it waits
                // 30, not 50. It is always positive because a fraction below 1 means elapsedMs <
                // durationMs. A cancel during actionOnStart is only seen here, after one value has
                // been set.
                if (fraction < 1f && !waitUnlessCancelled(Math.min(STEP_MS, durationMs - elapsedMs))) {
                    return;
                }
            }
            // changingValue is cleared before onFinished, so isNotInChangingValProgress already
            // reads true inside the callback.
            changingValue = false;
            onFinished();
        } catch (Throwable ex) {
            // An exception from a subclass callback, or an interrupt, ends the fade here without
            // onFinished.
            getAppLogger().logError(TAG, "", ex);
        } finally {
            // The flags are cleared on every exit path, including a cancel, so isStarted turns
            // false.
            changingValue = false;
            running = false;
        }
    }

    private float limit(float value) {
        // The clamp uses the smaller and the larger of the two bounds, so their order does not
        // matter: min 1, max 0 and value 1.3 give 1.
        return Math.max(Math.min(minValue, maxValue), Math.min(Math.max(minValue, maxValue), value));
    }

    /**
     * False when cancelled before or during the wait.
     */
    private boolean waitUnlessCancelled(long ms) throws InterruptedException {
        // The end time is fixed before waiting, so early or spurious wakeups only wait for the
        // remainder; a ms of 0 or less returns at once with the current cancel state.
        final long endMs = System.currentTimeMillis() + ms;
        synchronized (lock) {
            long leftMs = ms;
            while (!cancelled && leftMs > 0) {
                lock.wait(leftMs);
                leftMs = endMs - System.currentTimeMillis();
            }
            return !cancelled;
        }
    }
}
