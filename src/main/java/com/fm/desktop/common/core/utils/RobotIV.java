/*
 * Wraps java.awt.Robot to send button-1 clicks at screen points and to wait until a task queued on
 * the Swing event thread has run. getInstance builds a fresh robot on each call and returns null
 * if that fails. Each action has an AsSafe twin that logs exceptions through the app logger
 * instead of throwing them.
 */
package com.fm.desktop.common.core.utils;

import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;

public class RobotIV extends Robot {

    private static final String TAG = RobotIV.class.getName();

    /**
     * Given to setAutoDelay, so no pause follows each generated event.
     */
    private static final int AUTO_DELAY_MS = 0;

    public static RobotIV getInstance() {
        return createRobotIVAsSafe();
    }

    /**
     * Catches any Throwable, such as AWTException in a headless environment, and returns null, so
     * callers must check the result.
     */
    private static RobotIV createRobotIVAsSafe() {
        RobotIV result = null;
        try {
            result = new RobotIV();
            result.setAutoDelay(AUTO_DELAY_MS);
        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }
        return result;
    }

    private RobotIV() throws AWTException {
    }

    /**
     * Optionally clicks one pixel right of and below the target, then moves back. For (100, 200)
     * the click lands at (101, 201) and the pointer ends at (100, 200).
     */
    public void confirmExchangePanelsUsingRobot(int x, int y, boolean usePressButton) throws Exception {
        mouseMove(x + 1, y + 1);
        if (usePressButton) {
            mousePress(InputEvent.BUTTON1_MASK);
            mouseRelease(InputEvent.BUTTON1_MASK);
        }
        mouseMove(x, y);
    }

    public void confirmExchangePanelsUsingRobotAsSafe(int x, int y, boolean usePressButton) {
        try {
            confirmExchangePanelsUsingRobot(x, y, usePressButton);
        } catch (Exception ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }
    }

    public void confirmExchangePanelsUsingRobotAndCurrentCoords() throws Exception {
        Point locationOnScreen = MouseInfo.getPointerInfo().getLocation();
        int x = (int) locationOnScreen.getX();
        int y = (int) locationOnScreen.getY();
        confirmExchangePanelsUsingRobot(x, y, true);
    }

    public void confirmExchangePanelsUsingRobotAndCurrentCoordsAsSafe() {
        try {
            confirmExchangePanelsUsingRobotAndCurrentCoords();
        } catch (Exception ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }
    }

    public void fastMoveClickAndReturnAsSafe(int screenX, int screenY) {
        try {
            fastMoveClickAndReturn(screenX, screenY);
        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * The dispatch-thread check throws before any input is sent. The saved pointer position is
     * restored after the click.
     */
    public void fastMoveClickAndReturn(int screenX, int screenY)  throws Throwable {
        SwingUtilitesIV.checkSwingVisualThread();
        Point locationOnScreen = MouseInfo.getPointerInfo().getLocation();
        int x = (int) locationOnScreen.getX();
        int y = (int) locationOnScreen.getY();
        mouseMove(screenX, screenY);
        mousePress(InputEvent.BUTTON1_MASK);
        mouseRelease(InputEvent.BUTTON1_MASK);
        mouseMove(x, y);
    }

    /**
     * Unlike Robot's own wait, this must run off the visual thread. It queues a task that sets the
     * model to 1, blocks until that task has run, then checks the value. Every failure is logged
     * and never thrown.
     */
    @Override
    public void waitForIdle() {
        try {
            ThreadType.checkNoVisualThread();
            Model<Integer> model = new Model<>(0);
            SwingUtilitesIV.getInstance().invokeLaterAsSafeWithWaiting(() -> {
                model.setObject(1);
            });
            int result = model.getObject();
            if (result != 1) {
                throw new Exception("error in metrhod!!");
            }
        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        }
    }

}
