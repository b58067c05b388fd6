/*
 * Helpers for running work on the Swing event dispatch thread, checking component visibility and
 * fixing component sizes. getInstance returns a lazily created shared instance, and reset drops it
 * so that the next getInstance builds a new one. Both invoke methods run the task at once when
 * already on the dispatch thread. Otherwise they queue it with SwingUtilities.invokeLater, always
 * passing it through JavaFxUtilsIVWrapper.runForRunableAsSafe.
 */
package com.fm.desktop.common.core.utils;

import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.RunnableWithThrow;
import com.fm.libcore4all.utils.ThreadUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

public class SwingUtilitesIV {

    private static final String TAG = SwingUtilitesIV.class.getName();

    private static SwingUtilitesIV swingUtilitesIV = null;

    public static SwingUtilitesIV getInstance() {
        if (swingUtilitesIV == null) {
            swingUtilitesIV = new SwingUtilitesIV();
        }
        return swingUtilitesIV;
    }

    public static SwingUtilitesIV reset() {
        swingUtilitesIV = null;
        // Always returns null, since the field was just cleared.
        return swingUtilitesIV;
    }

    private SwingUtilitesIV() {
    }

    /**
     * Ожидание очередного цикла, если вызов не выполняется из EDT
     * Если выполняется из EDT, то выполняется напрямую
     */
    public void invokeLaterAsSafeWithWaiting(RunnableWithThrow runnable) throws Throwable {
        // A null runnable does nothing.
        if (runnable != null) {
            JavaFxUtilsIVWrapper javaFxUtilsIVWrapper = JavaFxUtilsIVWrapper.getInstance();
            if (SwingUtilities.isEventDispatchThread()) {
                javaFxUtilsIVWrapper.runForRunableAsSafe(runnable, null);
            } else {
                // Off the dispatch thread the caller blocks. The latch is handed to
                // runForRunableAsSafe inside the queued task, and awaitFtCicle waits on it.
                ThreadType.checkNoVisualThread();
                CountDownLatch countDownLatch = new CountDownLatch(1);
                SwingUtilities.invokeLater(() -> {
                    javaFxUtilsIVWrapper.runForRunableAsSafe(runnable, countDownLatch);
                });
                ThreadUtils.getInstance().awaitFtCicle(countDownLatch);
            }
        }
    }

    /**
     * Dispatches the same way as invokeLaterAsSafeWithWaiting, but never blocks and makes no
     * thread check.
     */
    public void invokeLaterAsSafe(RunnableWithThrow runnable) {
        if (runnable != null) {
            JavaFxUtilsIVWrapper javaFxUtilsIVWrapper = JavaFxUtilsIVWrapper.getInstance();
            if (SwingUtilities.isEventDispatchThread()) {
                javaFxUtilsIVWrapper.runForRunableAsSafe(runnable, null);
            } else {
                SwingUtilities.invokeLater(() -> {
                    javaFxUtilsIVWrapper.runForRunableAsSafe(runnable, null);
                });
            }
        }
    }

    public void revalidateRepaint(Component component) throws Throwable {
        if (component != null) {
            // Revalidate and repaint are queued together, so layout is recomputed before the
            // repaint request.
            getInstance().invokeLaterAsSafe(() -> {
                component.revalidate();
                component.repaint();
            });
        }
    }

    public boolean isVisibleComponent(Component component) {
        boolean visible = false;
        if (component != null) {
            // All four conditions must hold. A showing, visible component whose bounds are 0
            // pixels wide still counts as not visible.
            if (component.isVisible() && component.isShowing() && component.getBounds().getWidth() > 0
                    && component.getBounds().getHeight() > 0) {
                visible = true;
            }
        }
        return visible;
    }

    /**
     * Delegates to a newly created RobotIV; does nothing when none can be created.
     */
    public void waitForIdle() {
        RobotIV robotIV = RobotIV.getInstance();
        if (robotIV != null) {
            robotIV.waitForIdle();
        }
    }

    /**
     * Sets the preferred, current, minimum and maximum sizes to one value, so a layout manager
     * that honours them cannot resize the component. A null array does nothing.
     */
    public void applyAllSizes(Dimension size, Component... components) {
        if (components != null) {
            for (Component component : components) {
                component.setPreferredSize(size);
                component.setSize(size);
                component.setMinimumSize(size);
                component.setMaximumSize(size);
            }
        }
    }

    /**
     * Throws when called off the dispatch thread; RobotIV.fastMoveClickAndReturn uses it as a
     * guard.
     */
    public static void checkSwingVisualThread() throws Exception {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new Exception("Current thread is not swing!!. Need EDT thread for execute!!!");
        }
    }

}
