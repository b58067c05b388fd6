/*
 * Lets the user drag a window by its root pane. addMovingAbility registers press, drag and release
 * handlers: the press stores the screen point, and each drag or release queues a move on the
 * visual updater queue. Each queued move runs off the JavaFX thread, takes the offset from the
 * stored point, updates that point, and applies the new window position on the main thread. Moves
 * are skipped while there is no window, in full screen, or while the pane shows a resize cursor.
 */
package com.fm.desktop.common.core;

import com.fm.core.VisualUpdaterEvent;
import com.fm.core.enums.VisualUpdaterEventType;
import com.fm.desktop.common.core.interfaces.IWindowForJfxMoveAbility;
import com.fm.desktop.common.core.utils.JavaFxUtilsIVWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.service.VisualUpdaterProvider;
import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ThreadUtils;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

public class JfxMoveAbility {

    private IWindowForJfxMoveAbility iMain = null;
    private Pane rootPane = null;

    private static final String TAG = JfxMoveAbility.class.getName();

    /**
     * Last screen point seen; written only by tasks on the visual updater queue.
     */
    private double mouseX = 0;
    private double mouseY = 0;

    public JfxMoveAbility(IWindowForJfxMoveAbility iMain, Pane rootPaneLoc) {
        super();
        this.iMain = iMain;
        rootPane = rootPaneLoc;
    }

    /**
     * rootPane must be non-null here; handlers are added, not replaced.
     */
    public void addMovingAbility(){
        rootPane.addEventHandler( MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                boolean enableToControl = isEnableToControlMoving();
                if( enableToControl ){
                    // Stored through the same queue as the moves, in order with them, so moves
                    // still waiting from an earlier drag measure from their own press, and the
                    // point is only read and written on the queue's thread.
                    getVisualUpdaterProvider().addEvent( new VisualUpdaterEvent( VisualUpdaterEventType.MOVE_NODE,
                            new RunnableAsSafe( getAppLogger(), ()->{
                                mouseX = mouseEvent.getScreenX();
                                mouseY = mouseEvent.getScreenY();
                            } ) ) );
                }
            }
        });

        rootPane.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                addOneMoveEventAsSafe( mouseEvent );
            }
        });

        rootPane.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // The release is treated like a drag, so the last offset before the button comes
                // up is applied too.
                addOneMoveEventAsSafe( mouseEvent );
            }
        });
    }

    protected void addOneMoveEventAsSafe( MouseEvent mouseEvent ){
        try{
            boolean enableToControl = isEnableToControlMoving();
            if(enableToControl){
                RunnableAsSafe runnableAsSafe = new RunnableAsSafe( getAppLogger(), ()->{
                    ThreadType.checkNoVisualThread();

                    // Checked again when the task runs, since full screen or a resize cursor may
                    // have set in while it waited in the queue.
                    boolean enableToControlWhenRun = isEnableToControlMoving();
                    if( enableToControlWhenRun && mouseEvent != null ){
                        // Example: a stored point of (100, 200) and an event at (110, 195) give a
                        // diff of (10, -5); a window at (300, 400) goes to (310, 395), and the
                        // stored point becomes (110, 195).
                        double diffX = mouseEvent.getScreenX() - mouseX;
                        double diffY = mouseEvent.getScreenY() - mouseY;

                        mouseX = mouseEvent.getScreenX();
                        mouseY = mouseEvent.getScreenY();

                        Window window = getJavaFxUtilsIV().getWindowByComponent( rootPane );
                        if( window != null ){
                            final double oldX = window.getX();
                            final double oldY = window.getY();

                            double newX = oldX + diffX;
                            double newY = oldY + diffY;

                            // The window position is set on the main thread and this task waits
                            // for it, so the next queued move reads the updated x and y.
                            getJavaFxUtilsIV().publishInMainThreadAsSafeWithWaiting( ()->{
                                window.setX( newX );
                                window.setY( newY );

                                Scene scene = window.getScene();
                                if( scene != null && scene.getRoot() != null ){
                                    // The root is restyled and laid out again right after the
                                    // move.
                                    scene.getRoot().applyCss();
                                    scene.getRoot().layout();
                                }
                            } );
                        }
                    }
                } );

                VisualUpdaterEvent event = new VisualUpdaterEvent( VisualUpdaterEventType.MOVE_NODE, runnableAsSafe );
                getVisualUpdaterProvider().addEvent( event );
            }
        }catch( Throwable ex ){
            // Any failure while queuing is logged, not thrown into the JavaFX event handler.
            getAppLogger().logError( TAG, "", ex );
        }
    }

    protected VisualUpdaterProvider getVisualUpdaterProvider(){
        return Provider.getAppWrapper().getVisualUpdaterProvider();
    }

    private boolean isEnableToControlMoving() {
        boolean enable = false;
        Window window = getJavaFxUtilsIV().getWindowByComponent(rootPane);
        // While the pane shows one of JfxResizeAbility's resize cursors, dragging does not move
        // the window.
        if (window != null && !iMain.isFullScreen() && !JfxResizeAbility.CURSORS_TO_RESIZE.contains(rootPane.getCursor())) {
            enable = true;
        }

        return enable;
    }

    protected static JavaFxUtilsIVWrapper getJavaFxUtilsIV(){
        return JavaFxUtilsIVWrapper.getInstance();
    }

    protected  static ThreadUtils getThreadUtils(){
        return ThreadUtils.getInstance();
    }

    protected IAppLogger getAppLogger(){
        return Provider.getAppLogger();
    }
}
