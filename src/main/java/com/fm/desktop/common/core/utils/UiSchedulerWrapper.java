/*
 * Holds a process-wide choice between the JavaFX platform scheduler and WoGuiScheduler, fixed by
 * the first call to init. getInstance returns null until init has run.
 */
package com.fm.desktop.common.core.utils;

import com.fm.desktop.common.core.WoGuiScheduler;

import io.reactivex.Scheduler;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;

public class UiSchedulerWrapper {

    private boolean showGui = true;

    private static UiSchedulerWrapper uiSchedulerWrapper = null;

    /**
     * Later calls return the existing instance and ignore their showGui argument.
     */
    public static UiSchedulerWrapper init(boolean showGui) {
        if (uiSchedulerWrapper == null) {
            uiSchedulerWrapper = new UiSchedulerWrapper(showGui);
        }
        return uiSchedulerWrapper;
    }

    public static UiSchedulerWrapper getInstance() {
        return uiSchedulerWrapper;
    }

    private UiSchedulerWrapper(boolean showGui) {
        this.showGui = showGui;
    }

    /**
     * With showGui false, work goes to WoGuiScheduler instead of the JavaFX application thread.
     */
    public Scheduler getUIScheduler() {
        Scheduler result = null;
        if (showGui) {
            result = JavaFxScheduler.platform();
        } else {
            result = WoGuiScheduler.getInstance();
        }
        return result;
    }

}
