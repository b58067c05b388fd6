/*
 * Checks the dialog stack of a shown RootStackPane. Dialogs pile up in order above the first pane,
 * and removing one leaves the others and the active first pane untouched. A click on a popup
 * overlay, shown through the host's proxy root pane, takes that overlay off the stack.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.desktop.common.TestCaller;

import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** B1/B2: dialogs stack over the first pane of the shown root stack; a click on a popup overlay takes it off its host. */
class RootStackPaneTest {

    @BeforeAll
    static void startCaller() throws Exception {
        TestCaller.start(true);
    }

    @Test
    void dialogsStackOverFirstPaneAndAreRemoved() throws Throwable {
        ShownRootStack host = new ShownRootStack();
        Pane first = host.firstPane, dialog1 = new Pane(), dialog2 = new Pane();

        host.stack.showDialogPanel(dialog1);
        host.stack.showDialogPanel(dialog2);
        assertEquals(List.of(first, dialog1, dialog2), host.stack.getChildren());
        // Removes the middle dialog, to show that the remaining children keep their order.
        host.stack.removeAnyChild(dialog1);

        assertEquals(List.of(first, dialog2), host.stack.getChildren());
        assertSame(first, host.stack.getActiveFirstPane());
        host.close();
    }

    @Test
    void clickOnOverlayRemovesItFromHost() throws Throwable {
        ShownRootStack host = new ShownRootStack();
        ParentForPopupPanes overlay = ParentForPopupPanes.createInstance(host.rootPane, true);
        overlay.addAnyChild(new Label("popup"), true);
        // The overlay is shown through its own IPaneToShowPopup, which is the host's proxy; the
        // proxy forwards the call to the stack.
        overlay.getIPaneToShowPopup().showDialogPanel(overlay);
        assertTrue(host.stack.getChildren().contains(overlay));

        // The click is fired at the overlay itself, not at its label child.
        TestCaller.onFx(() -> { overlay.fireEvent(ShownRootStack.click()); return null; });

        assertEquals(List.of(host.firstPane), host.stack.getChildren());
        host.close();
    }
}
