/*
 * Checks two confirmation panes. OK in a shown ConfirmPane sets the yes answer and hides its stage
 * in the same FX call. The new-install popup is placed in an overlay over a ShownRootStack and
 * shows the display version. A worker thread blocks on the pane's result until one of its two
 * buttons is clicked. Both answers are taken on one host, which must be left holding only its
 * first pane.
 */
package com.fm.desktop.common.controllers.component;

import com.fm.core.UpdateAppFileInfo;
import com.fm.desktop.common.TestCaller;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** B3: OK in a shown ConfirmPane answers yes and hides its window; the new-install popup answers OK/Cancel to its waiter. */
class ConfirmPaneTest {

    @BeforeAll
    static void startCaller() throws Exception {
        TestCaller.start(true);
    }

    @Test
    void okAnswersYesAndHidesWindow() throws Throwable {
        ConfirmPane pane = ConfirmPane.createInstance();
        pane.setTextForQuestionLabel("Go on?");
        TestCaller.onFx(() -> {
            Stage stage = ShownRootStack.show(pane);
            Button ok = (Button) pane.lookupAll(".custom-button-confirm-pane").stream()
                    .filter(b -> ((Button) b).getText().equals("OK")).findFirst().orElseThrow();

            // The click is handled synchronously on the FX thread, so the answer and the hidden
            // stage can be asserted right after it.
            ok.fireEvent(ShownRootStack.click());

            assertTrue(pane.isConfirmYes());
            assertFalse(stage.isShowing());
            return null;
        });
    }

    @Test
    void newInstallPaneShowsVersionAndAnswersOkOrCancel() throws Throwable {
        // One host serves both popups; each answered popup must remove its overlay, or the final
        // child check fails.
        ShownRootStack host = new ShownRootStack();
        // The plain button must give true and the transparent one false.
        assertTrue(answerNewInstall(host, ".any-button-anchor-pane-confirm-new-install-pane"));
        assertFalse(answerNewInstall(host, ".any-button-anchor-pane-transparent-confirm-new-install-pane"));
        assertEquals(List.of(host.firstPane), host.stack.getChildren());
        host.close();
    }

    /** Shows the popup as the updater does, waits for the answer on a worker, clicks the button. */
    private static boolean answerNewInstall(ShownRootStack host, String button) throws Throwable {
        UpdateAppFileInfo info = new UpdateAppFileInfo();
        info.setDisplayVersion("7.3.1");
        ParentForPopupPanes overlay = ParentForPopupPanes.createInstance(host.rootPane, true);
        ConfirmNewInstallPane pane = ConfirmNewInstallPane.createInstance(info, overlay);
        // The pane goes into the overlay, and the overlay is shown through the host's proxy, which
        // adds it to the stack.
        overlay.addAnyChild(pane, true);
        host.rootPane.showDialogPanel(overlay);

        // Carries either the pane's result or whatever the wait threw back to the test thread.
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        // The wait blocks, so it runs on its own thread, started before the button is clicked.
        Thread waiter = new Thread(() -> {
            try {
                answer.complete(pane.waitUntilPaneWillBeClosedAndGetResult());
            } catch (Throwable t) {
                answer.completeExceptionally(t);
            }
        });
        // A daemon thread, so a wait that never ends cannot keep the JVM alive.
        waiter.setDaemon(true);
        waiter.start();
        TestCaller.onFx(() -> {
            Label version = (Label) pane.lookup(".available-version-xxx-label-confirm-new-install-pane");
            // The label text is built from the display version set above.
            assertEquals("Available version: 7.3.1", version.getText());
            pane.lookup(button).fireEvent(ShownRootStack.click());
            return null;
        });
        // If no answer arrives within 10 seconds, a TimeoutException fails the test.
        return answer.get(10, TimeUnit.SECONDS);
    }
}
