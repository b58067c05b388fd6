/*
 * Builds a RootStackPane with a first child pane, shows it in its own stage, and exposes a dynamic
 * proxy of IMainStageRootPane whose popup methods act on that stack. Tests pass the proxy wherever
 * code expects the main root pane. The static helpers make a styled stage for any parent and a
 * synthetic primary click. close hides the stage on the FX thread.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.core.StyleController;
import com.fm.desktop.common.core.interfaces.IMainStageRootPane;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import java.lang.reflect.Proxy;

/**
 * The caller's main root pane as an application builds it: a RootStackPane with a first pane, shown in
 * its own Stage, whose IMainStageRootPane popup methods act on that stack.
 */
final class ShownRootStack {

    final RootStackPane stack;
    final Pane firstPane = new Pane();
    final Stage stage;
    final IMainStageRootPane rootPane;

    ShownRootStack() throws Throwable {
        stack = RootStackPane.createInstance();
        stack.setFirstChildPane(firstPane);
        stack.setPrefSize(640, 420);
        // The stack is built on the calling thread, but the stage is created and shown on the FX
        // thread.
        stage = TestCaller.onFx(() -> show(stack));
        // Only three methods are answered. Any other call throws UnsupportedOperationException, so
        // code under test that needs more of the interface fails loudly.
        rootPane = (IMainStageRootPane) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMainStageRootPane.class}, (proxy, method, a) -> switch (method.getName()) {
                    case "showDialogPanel" -> { stack.showDialogPanel((Node) a[0]); yield null; }
                    case "removeAnyChild" -> { stack.removeAnyChild((Node) a[0]); yield null; }
                    // Returns the Boolean from the children list, which the proxy unboxes for the
                    // interface's return type.
                    case "isContainsChild" -> stack.getChildren().contains((Node) a[0]);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    /** Shows the pane in a new Stage whose scene StyleController made; call on the JavaFX thread. */
    static Stage show(Parent pane) throws Exception {
        Stage stage = new Stage();
        try {
            stage.setScene(StyleController.getInstance().createNewScene(pane));
        } catch (Throwable t) {
            throw new Exception(t);
        }
        stage.show();
        return stage;
    }

    /** A primary-button single click, as the toolkit delivers it to the node. */
    static MouseEvent click() {
        // Scene and screen coordinates are both (5, 5), with one click, no button held and still
        // since press.
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 1,
                false, false, false, false, false, false, false, false, false, true, null);
    }

    void close() throws Exception {
        TestCaller.onFx(() -> { stage.hide(); return null; });
    }
}
