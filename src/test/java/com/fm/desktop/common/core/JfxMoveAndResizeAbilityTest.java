/*
 * Shows undecorated stages and drives them with synthetic mouse events fired on their root panes.
 * The first test checks that dragging moves the main stage, even while queued visual updates are
 * held back behind a blocking task. The second checks the edge cursors, growing the window from
 * its corner, and the clamp to the minimum size. Stage changes are applied asynchronously, so
 * every check polls on the FX thread. Windows are hidden after every test.
 */
package com.fm.desktop.common.core;

import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.core.interfaces.IMain;
import com.fm.libcore4all.core.PointFM;

import javafx.event.EventType;
import javafx.scene.Cursor;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** C1/C2: an undecorated window is moved by dragging its root pane and resized from its right/bottom edges. */
class JfxMoveAndResizeAbilityTest {

    private static TestCaller caller;

    @BeforeAll
    static void startCaller() throws Exception {
        caller = TestCaller.start(true);
    }

    @AfterEach
    void closeWindows() throws Exception {
        TestCaller.hideAllWindows();
    }

    @Test
    void c1DragOnTheRootPaneMovesTheMainStage() throws Exception {
        IMain main = caller.registerMain();
        Stage stage = caller.mainStage;
        Pane root = TestCaller.onFx(() -> show(stage, 100, 100, 300, 200));
        // The move ability works through the window helper made for the registered main window,
        // listening on the root pane.
        new JfxMoveAbility(WindowForJfxMoveAbilityHelper.createInstance(main), root).addMovingAbility();

        TestCaller.onFx(() -> {
            // Press at screen (150, 150), then drag to (180, 170): an offset of (30, 20) moves the
            // stage from (100, 100) to (130, 120).
            root.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 50, 50, 150, 150));
            root.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 50, 50, 180, 170));
            root.fireEvent(mouse(MouseEvent.MOUSE_RELEASED, 50, 50, 180, 170));
            return null;
        });
        waitUntil(() -> stage.getX() == 130 && stage.getY() == 120);

        // A second drag starts while the moves of the first still wait behind other queued work.
        CountDownLatch busy = new CountDownLatch(1);
        // A task that blocks until the latch opens is queued first, so the moves from the next two
        // drags wait behind it. assertDoesNotThrow absorbs the checked InterruptedException.
        caller.getVisualUpdaterProvider().addEvent(() -> assertDoesNotThrow(() -> busy.await()));
        TestCaller.onFx(() -> {
            // The first drag moves the stage by (40, 0) and the second by (0, 30). Each offset
            // counts from its own press, so the total takes the stage from (130, 120) to (170,
            // 150).
            root.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 50, 50, 200, 200));
            root.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 50, 50, 240, 200));
            root.fireEvent(mouse(MouseEvent.MOUSE_RELEASED, 50, 50, 240, 200));
            root.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 50, 50, 400, 400));
            root.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 50, 50, 400, 430));
            root.fireEvent(mouse(MouseEvent.MOUSE_RELEASED, 50, 50, 400, 430));
            return null;
        });
        // Releasing the latch lets the queued moves run.
        busy.countDown();
        waitUntil(() -> stage.getX() == 170 && stage.getY() == 150);
    }

    @Test
    void c2EdgeDragResizesNotBelowTheMinimum() throws Exception {
        // A fresh stage, so this test does not depend on the main window.
        Stage stage = TestCaller.onFx(Stage::new);
        Pane root = TestCaller.onFx(() -> show(stage, 200, 150, 400, 300));
        // Sets a minimum of 250x200; the last argument is passed as it stands.
        new JfxResizeAbility(root, new PointFM(250d, 200d), 40d).addResizingAbility();

        TestCaller.onFx(() -> {
            // The centre of the 400x300 pane shows the default cursor, while points 30 from the
            // right edge, the bottom edge or both show the resize cursors below.
            root.fireEvent(mouse(MouseEvent.MOUSE_MOVED, 200, 150, 400, 300));
            assertEquals(Cursor.DEFAULT, root.getCursor());
            root.fireEvent(mouse(MouseEvent.MOUSE_MOVED, 370, 150, 570, 300));
            assertEquals(Cursor.W_RESIZE, root.getCursor());
            root.fireEvent(mouse(MouseEvent.MOUSE_MOVED, 200, 270, 400, 420));
            assertEquals(Cursor.S_RESIZE, root.getCursor());
            root.fireEvent(mouse(MouseEvent.MOUSE_MOVED, 390, 290, 590, 440));
            assertEquals(Cursor.SE_RESIZE, root.getCursor());
            root.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 390, 290, 590, 440));
            // From the corner press at (590, 440), a drag to (640, 470) adds (50, 30): 400x300
            // becomes 450x330.
            root.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 390, 290, 640, 470));
            return null;
        });
        waitUntil(() -> stage.getWidth() == 450 && stage.getHeight() == 330);

        TestCaller.onFx(() -> {
            // Dragging to (300, 200) asks for 400 - 290 = 110 by 300 - 240 = 60, which is clamped
            // to the 250x200 minimum.
            root.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 390, 290, 300, 200));
            root.fireEvent(mouse(MouseEvent.MOUSE_RELEASED, 390, 290, 300, 200));
            return null;
        });
        waitUntil(() -> stage.getWidth() == 250 && stage.getHeight() == 200);
    }

    /** Shows the stage undecorated at x, y with a scene made by StyleController; returns its root pane. */
    private static Pane show(Stage stage, double x, double y, double width, double height) {
        Pane root = new Pane();
        try {
            stage.setScene(StyleController.getInstance().createNewScene(root, width, height, Color.GRAY));
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
        // The style must be set before the first show; JavaFX refuses initStyle once a stage has
        // been shown.
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setX(x);
        stage.setY(y);
        stage.show();
        return root;
    }

    private static MouseEvent mouse(EventType<MouseEvent> type, double sceneX, double sceneY, double screenX, double screenY) {
        // The primary button counts as held for press and drag, and not for move and release.
        boolean down = type != MouseEvent.MOUSE_MOVED && type != MouseEvent.MOUSE_RELEASED;
        return new MouseEvent(type, sceneX, sceneY, screenX, screenY, MouseButton.PRIMARY, 1,
                false, false, false, false, down, false, false, false, false, false, null);
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Checks every 50 ms on the FX thread and fails after 10 seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (!TestCaller.onFx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
