package com.fm.lib.service;

import com.fm.core.VisualUpdaterEvent;
import com.fm.lib.app.Provider;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queue of UI-update events, run one after another, in the order added, on one background thread
 * of its own (not the visual thread). An event that fails is logged and the next one runs.
 */
public class VisualUpdaterProvider {

    private static final String TAG = "VisualUpdaterProvider";

    private static final VisualUpdaterProvider instance = new VisualUpdaterProvider();

    private final LinkedBlockingQueue<VisualUpdaterEvent> events = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(this::runEvents, TAG);

    public static VisualUpdaterProvider getInstance() {
        return instance;
    }

    private VisualUpdaterProvider() {
        thread.setDaemon(true);
        thread.start();
    }

    public void addEvent(VisualUpdaterEvent event) {
        events.add(event);
    }

    /**
     * Id of the thread the events run on.
     */
    public long getThreadId() {
        return thread.getId();
    }

    private void runEvents() {
        while (true) {
            try {
                events.take().getRunnableAsSafe().run();
            } catch (Throwable ex) {
                Provider.getAppLogger().logError(TAG, "runEvents()", ex);
            }
        }
    }
}
