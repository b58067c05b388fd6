/*
 * Pairs a runnable with a type tag that tells which code queued it. Both fields are mutable and
 * stay null when the no-argument constructor is used, so a consumer checks them before running the
 * work.
 */
package com.fm.core;

import com.fm.core.enums.VisualUpdaterEventType;
import com.fm.libcore4all.core.RunnableAsSafe;

/**
 * A piece of UI work queued for the visual-updater thread, tagged with its type.
 */
public class VisualUpdaterEvent {

    private VisualUpdaterEventType eventType;
    private RunnableAsSafe runnableAsSafe;

    public VisualUpdaterEvent() {
    }

    /**
     * The main constructor; neither argument is checked for null.
     */
    public VisualUpdaterEvent(VisualUpdaterEventType eventType, RunnableAsSafe runnableAsSafe) {
        this.eventType = eventType;
        this.runnableAsSafe = runnableAsSafe;
    }

    public VisualUpdaterEventType getEventType() {
        return eventType;
    }

    public void setEventType(VisualUpdaterEventType eventType) {
        this.eventType = eventType;
    }

    public RunnableAsSafe getRunnableAsSafe() {
        return runnableAsSafe;
    }

    public void setRunnableAsSafe(RunnableAsSafe runnableAsSafe) {
        this.runnableAsSafe = runnableAsSafe;
    }
}
