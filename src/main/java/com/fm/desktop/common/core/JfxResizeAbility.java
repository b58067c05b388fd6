/*
 * Lets the user resize the window that holds a root pane by dragging near the pane's right or
 * bottom edge. Mouse handlers, attached by addResizingAbility, set a resize cursor when the
 * pointer comes within diffXyBySide of an edge. A press with such a cursor records the window size
 * and the pointer's screen position, and each drag, plus the final release, queues a RESIZE_NODE
 * task to the visual updater. That task adds the total pointer movement since the press to the
 * starting size, clamps it at minSize, and applies it through the JavaFX thread until the window
 * reports it or a time limit passes. The pressed flag and the two recorded points are shared drag
 * state, set on press and cleared on release.
 */
package com.fm.desktop.common.core;

import com.fm.core.VisualUpdaterEvent;
import com.fm.core.enums.VisualUpdaterEventType;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.service.VisualUpdaterProvider;
import com.fm.libcore4all.core.PointFM;
import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Window;

/**
 *rezize ability only from South and West sides
 */
public class JfxResizeAbility {

    private static final String TAG = JfxResizeAbility.class.getName();
    /**
     * Initial value of diffXyBySide only; the constructor always overwrites that field with its
     * argument.
     */
    private static final double DIFF_XY_BY_SIDE_DEFAULT = 40d;
    /**
     * Time limits for the two sizing loops: setNewSizeForWindowInCycleOld gives up after 5000 ms
     * and setNewSizeForWindowInCycleNew after 2500 ms.
     */
    private static final long MAX_TIME_TO_CHANGE_WINDOWS_SIZE_MS_OLD = 5000;
    private static final long MAX_TIME_TO_CHANGE_WINDOWS_SIZE_MS_NEW = 2500;
    private static final PointFM MIN_SIZE_DEFAULT = new PointFM(0d, 0d);

    private Pane rootPane = null;
    private EventHandler<MouseEvent> mouseMovedEventHandler;
    private EventHandler<MouseEvent> mousePressedEventHandler ;
    private EventHandler<MouseEvent> mouseDraggedEventHandler ;
    private EventHandler<MouseEvent> mouseReleasedEventHandler ;
    /**
     * Lower bound for each new width (X) and height (Y); it stays at (0,0) when the constructor
     * receives null.
     */
    private PointFM minSize = MIN_SIZE_DEFAULT;
    private double diffXyBySide = DIFF_XY_BY_SIDE_DEFAULT;

    /**
     * Drag state. The press handler sets it, and the release handler's finally block resets it, so
     * an error during a release still leaves the object ready for the next drag.
     */
    private boolean mousePressed = false;
    private PointFM oldWindowSize = null;
    private PointFM oldMouseCoords = null;

    /**
     * A press starts a resize only while the pane's cursor is one of these three, and the move
     * handler is what sets them.
     */
    public static final List<Cursor> CURSORS_TO_RESIZE;

    static {
        CURSORS_TO_RESIZE = createCursorsToResize();
    }

    /**
     * Handlers are built here but not attached; addResizingAbility registers them on the pane.
     * diffXyBySideLoc is used as given, while a null minSizeLoc keeps the default.
     */
    public JfxResizeAbility(Pane rootPaneLoc,
                            PointFM minSizeLoc, double diffXyBySideLoc) {
        this.rootPane = rootPaneLoc;
        this.initEventHandlers();
        if (minSizeLoc != null) {
            this.minSize = minSizeLoc;
        }
        this.diffXyBySide = diffXyBySideLoc;
    }

    private void initEventHandlers() {
        mouseMovedEventHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                try {
                    // While a drag is in progress the cursor is left as it is, so the edge chosen
                    // at the press stays in force.
                    if (!mousePressed) {
                        // Distance from the pane's right edge, in its parent's coordinates, to the
                        // pointer. A pointer past the edge gives a negative value, which also
                        // counts as near.
                        double diffXWest =
                                JfxResizeAbility.this.rootPane.getBoundsInParent().getMaxX() - mouseEvent.getSceneX();
                        double diffYSouth =
                                JfxResizeAbility.this.rootPane.getBoundsInParent().getMaxY() - mouseEvent.getSceneY();
                        Cursor cursor = Cursor.DEFAULT;
                        if (diffXWest < diffXyBySide) {
                            cursor = Cursor.W_RESIZE;
                        }
                        if (diffYSouth < diffXyBySide) {
                            cursor = Cursor.S_RESIZE;
                        }
                        // Meeting both tests overrides the single-edge cursors. Example with
                        // diffXyBySide 40: right edge 800, bottom 600 and pointer at (780, 590)
                        // give differences 20 and 10, so the cursor is SE_RESIZE.
                        if (diffXWest < diffXyBySide && diffYSouth < diffXyBySide) {
                            cursor = Cursor.SE_RESIZE;
                        }
                        rootPane.setCursor(cursor);
                    }
                } catch (Throwable ex) {
                    getAppLogger().logError(TAG, "", ex);
                }
            }
        };
        mousePressedEventHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                try {
                    // The cursor set by the move handler is the only sign that an edge was hit;
                    // with any other cursor the press is ignored.
                    if (CURSORS_TO_RESIZE.contains(rootPane.getCursor())) {
                        mousePressed = true;
                        Window window =
                                JfxResizeAbility.getJavaFxUtilsIV().getWindowByComponent(JfxResizeAbility.this.rootPane);
                        if (window != null) {
                            // Window size and screen (not scene) pointer position are captured
                            // once. Every later drag measures from these, not from the previous
                            // drag.
                            oldWindowSize = new PointFM(window.getWidth(), window.getHeight());
                            oldMouseCoords = new PointFM(mouseEvent.getScreenX(), mouseEvent.getScreenY());
                            startResize();
                        }
                    }
                } catch (Throwable ex) {
                    getAppLogger().logError(TAG, "", ex);
                }
            }
        };
        mouseDraggedEventHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                if (mousePressed && CURSORS_TO_RESIZE.contains(rootPane.getCursor())) {
                    addOneMoveEventAsSafe(mouseEvent);
                }
            }
        };
        mouseReleasedEventHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                Window window = null;
                boolean resized = false;
                try {
                    window = JfxResizeAbility.
                            getJavaFxUtilsIV().getWindowByComponent(rootPane);
                    // A click on an edge that leaves the size unchanged queues nothing and skips
                    // the finish hook.
                    resized = window != null && isWindowSizeChanged(window.getWidth(), window.getHeight());
                    if (window != null && resized) {
                        // This last task uses the release position. It is queued before the
                        // finally block clears the recorded points, which addOneMoveEventAsSafe
                        // reads at queue time.
                        addOneMoveEventAsSafe(mouseEvent);
                    }
                } catch (Throwable ex) {
                    getAppLogger().logError(TAG, "", ex);
                } finally {
                    mousePressed = false;
                    oldWindowSize = null;
                    oldMouseCoords = null;
                    if (window != null && resized) {
                        actionAfterResizingFinished();
                    }
                }
            }
        };
    }

    protected static List<Cursor> createCursorsToResize() {
        List<Cursor> cursorsToResizeLoc = new ArrayList<>();
        cursorsToResizeLoc.add(Cursor.W_RESIZE);
        cursorsToResizeLoc.add(Cursor.S_RESIZE);
        cursorsToResizeLoc.add(Cursor.SE_RESIZE);
        return cursorsToResizeLoc;
    }

    public void addResizingAbility() {
        rootPane.addEventHandler(MouseEvent.MOUSE_MOVED, mouseMovedEventHandler);
        rootPane.addEventHandler(MouseEvent.MOUSE_PRESSED, mousePressedEventHandler);
        rootPane.addEventHandler(MouseEvent.MOUSE_DRAGGED, mouseDraggedEventHandler);
        rootPane.addEventHandler(MouseEvent.MOUSE_RELEASED, mouseReleasedEventHandler);
    }

    /**
     * The same handler instances held in the fields are removed as were added, so adding and
     * removing can be repeated in pairs.
     */
    public void removeResizingAbility() {
        rootPane.removeEventHandler(MouseEvent.MOUSE_MOVED, mouseMovedEventHandler);
        rootPane.removeEventHandler(MouseEvent.MOUSE_PRESSED, mousePressedEventHandler);
        rootPane.removeEventHandler(MouseEvent.MOUSE_DRAGGED, mouseDraggedEventHandler);
        rootPane.removeEventHandler(MouseEvent.MOUSE_RELEASED, mouseReleasedEventHandler);
    }

    /**
     * Returns false when no press was recorded; otherwise returns true if either dimension differs
     * at all from the size recorded at the press.
     */
    private boolean isWindowSizeChanged(double newWidth, double newHeight) {
        if (oldWindowSize != null) {
            return oldWindowSize.getX() != newWidth || oldWindowSize.getY() != newHeight;
        }
        return false;
    }

    /**
     * Does nothing here. The release handler calls it after the drag state is cleared, and only
     * when the window size changed.
     */
    public void actionAfterResizingFinished() {

    }

    /**
     * Does nothing here. The press handler calls it once the starting size and pointer position
     * are recorded.
     */
    public void startResize() {

    }

    /**
     * Adds the pointer movement to the starting size and clamps from below at minValue, with no
     * upper bound. Example: 800 + 50 gives 850; 800 - 300 with a minimum of 600 gives 600.
     */
    protected double correctNewWidthHeight(double oldValue, double diff, double minValue) {
        double result = 0d;
        result = oldValue + diff;
        if (result < minValue) {
            result = minValue;
        }
        return result;
    }

    protected void addOneMoveEventAsSafe(MouseEvent mouseEvent) {
        try {
            if (oldWindowSize != null && oldMouseCoords != null) {
                // The fields are read now into locals that the task captures, so the task can
                // still run after the release handler has set the fields to null.
                PointFM oldWindowSizeCopy = oldWindowSize.cloneMe();
                PointFM oldMouseCoordsCopy = oldMouseCoords.cloneMe();
                PointFM newCoordsCopy = new PointFM(mouseEvent.getScreenX(), mouseEvent.getScreenY());
                //sizes are set for the window in several cycles, not in one step
                RunnableAsSafe runnableAsSafe = new RunnableAsSafe(getAppLogger(), () -> {
                    // The task sleeps and waits inside the sizing loop, so it is checked to run
                    // away from the visual thread.
                    ThreadType.checkNoVisualThread();
                    boolean enableToControl = isEnableToControlMoving();
                    if (enableToControl) {
                        // Total movement since the press; dragging right or down grows the window.
                        double diffX = newCoordsCopy.getX() - oldMouseCoordsCopy.getX();
                        double diffY = newCoordsCopy.getY() - oldMouseCoordsCopy.getY();
                        Window window = getJavaFxUtilsIV().getWindowByComponent(rootPane);
                        if (null != window) {
                            double oldWidth = oldWindowSizeCopy.getX();
                            double oldHeight = oldWindowSizeCopy.getY();
                            // Example: starting width 800, press at screen X 1000, pointer now at
                            // 1050: diffX is 50 and the new width is 850.
                            double newWidth = correctNewWidthHeight(oldWidth, diffX, minSize.getX());
                            double newHeight = correctNewWidthHeight(oldHeight, diffY, minSize.getY());
                            setNewSizeForWindowInCycleNew(window, newWidth, newHeight);
                        }
                    }
                });
                VisualUpdaterEvent event = new VisualUpdaterEvent(VisualUpdaterEventType.RESIZE_NODE, runnableAsSafe);
                getVisualUpdaterProvider().addEvent(event);
            }
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Loops until the window, truncated to whole pixels, reports the requested size, or until more
     * than 2500 ms have passed, in which case an error is logged and the window keeps whatever
     * size it reached. Each round posts two waiting tasks to the JavaFX thread. The first sets the
     * scene root's min, pref and max size and lays it out; the second repeats that and then sets
     * the window size. The scene root must be a Region.
     */
    protected void setNewSizeForWindowInCycleNew(Window window,
                                                 double newWidth, double newHeight)
            throws Throwable {
        ThreadType.checkNoVisualThread();
        if (window != null) {
            long startTime = System.currentTimeMillis();
            boolean exit = false;
            while (!exit) {
                Parent sceneRoot = window.getScene().getRoot();
                getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                    getJavaFxUtilsIV().applySizeForMinPrefMax((Region) sceneRoot, newWidth, newHeight);
                    sceneRoot.applyCss();
                    sceneRoot.layout();
                });
                getThreadUtils().safeSleep(200);
                getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                    getJavaFxUtilsIV().applySizeForMinPrefMax((Region) sceneRoot, newWidth, newHeight);
                    sceneRoot.applyCss();
                    sceneRoot.layout();
                    window.setWidth(newWidth);
                    window.setHeight(newHeight);
                });
                getThreadUtils().safeSleep(200);
                //it should be casted to int case near "long" values in double fields
                if ((int) window.getWidth() == (int) newWidth && (int) window.getHeight() == (int) newHeight) {
                    // Example: a requested 850.9 and a reported 850.0 both truncate to 850, which
                    // ends the loop.
                    exit = true;
                }
                long endTime = System.currentTimeMillis();
                long diffMs = endTime - startTime;
                // Each round sleeps at least 400 ms, so this limit ends the loop after at most
                // seven rounds.
                if (diffMs > MAX_TIME_TO_CHANGE_WINDOWS_SIZE_MS_NEW) {
                    exit = true;
                    String message = "OOPS!!! setNewSizeForWindowInCycle: we trying set new sizes for window"
                            + String.format(" in %s ms", diffMs) + ", but unsuccesfully!"
                            + String.format("\n max time to change size = %s ms",
                            MAX_TIME_TO_CHANGE_WINDOWS_SIZE_MS_NEW);
                    getAppLogger().logError(TAG, message, null);
                }
            }
        }
    }

    /**
     * Each round first sets the window one pixel larger than requested, then lays out the scene
     * root and sets the exact size. It uses the same whole-pixel check with a 5000 ms limit, which
     * at 400 ms of sleep per round allows at most thirteen rounds.
     */
    protected void setNewSizeForWindowInCycleOld(Window window,
                                              double newWidth, double newHeight) throws Throwable {
        ThreadType.checkNoVisualThread();
        if (window != null) {
            long startTime = System.currentTimeMillis();
            boolean exit = false;
            while (!exit) {
                getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                    window.setWidth(newWidth + 1d);
                    window.setHeight(newHeight + 1d);
                });
                getThreadUtils().safeSleep(200);
                getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting(() -> {
                    window.getScene().getRoot().prefWidth(newWidth);
                    window.getScene().getRoot().prefHeight(newHeight);
                    window.getScene().getRoot().applyCss();
                    window.getScene().getRoot().layout();
                    window.setWidth(newWidth);
                    window.setHeight(newHeight);
                });
                getThreadUtils().safeSleep(200);
                //it should be casted to int case near "long" values in double fields
                if ((int) window.getWidth() == (int) newWidth && (int) window.getHeight() == (int) newHeight) {
                    exit = true;
                }
                long endTime = System.currentTimeMillis();
                long diffMs = endTime - startTime;
                if (diffMs > MAX_TIME_TO_CHANGE_WINDOWS_SIZE_MS_OLD) {
                    exit = true;
                    String message = "OOPS!!! setNewSizeForWindowInCycle: we trying set new sizes for window"
                            + String.format(" in %s ms", diffMs) + ", but unsuccesfully!"
                            + String.format("\n max time to change size = %s ms",
                            MAX_TIME_TO_CHANGE_WINDOWS_SIZE_MS_OLD);
                    getAppLogger().logError(TAG, message, null);
                }
            }
        }
    }

    protected VisualUpdaterProvider getVisualUpdaterProvider() {
        return Provider.getAppWrapper().getVisualUpdaterProvider();
    }

    /**
     * True exactly when the pane currently belongs to a window.
     */
    private boolean isEnableToControlMoving() {
        boolean enable = false;
        Window window = getJavaFxUtilsIV().getWindowByComponent(rootPane);
        if (window != null) {
            enable = true;
        }
        return enable;
    }

    protected static JavaFxUtilsIVWrapper getJavaFxUtilsIV() {
        return JavaFxUtilsIVWrapper.getInstance();
    }

    protected static ThreadUtils getThreadUtils() {
        return ThreadUtils.getInstance();
    }

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }
}
