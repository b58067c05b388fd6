/*
 * Singleton whose worker thread is started in the constructor, so the queue is running as soon as
 * getInstance is first used.
 */
package com.fm.lib.service;

import com.fm.core.VisualUpdaterEvent;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.asynctask.SimpleQueueProvider;

/**
 * Queue of UI-update events, run one after another, in the order added, on one background thread
 * of its own (not the visual thread). An event that fails is logged and the next one runs.
 */
public class VisualUpdaterProvider extends SimpleQueueProvider {

    private static final VisualUpdaterProvider instance = new VisualUpdaterProvider();

    public static VisualUpdaterProvider getInstance() {
        return instance;
    }

    private VisualUpdaterProvider() {
        startThread();
    }

    @Override
    public IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    public void addEvent(VisualUpdaterEvent event) {
        // Queues the event's wrapped runnable rather than the event itself.
        addEvent(event.getRunnableAsSafe());
    }

    /**
     * Id of the thread the events run on.
     */
    public long getThreadId() {
        // Comparing this with Thread.currentThread().getId() tells whether code is running inside
        // an event.
        return getThread().getId();
    }
}
