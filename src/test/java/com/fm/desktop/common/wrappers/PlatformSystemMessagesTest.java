/*
 * Exercises the Swing message dialogs. The system message is found among all windows by its title.
 * It must not be visible right after the call, must appear after roughly 300 ms as an
 * application-modal dialog showing the text, and a double click must run the close callback and
 * dispose it. The tray message dialog built by MessageHelper gets a prefix on its text when a type
 * is given but not when the type is null, and showTrayMessage must show it and dispose it after
 * the given time.
 */
package com.fm.desktop.common.wrappers;

import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.helpers.MessageHelper;
import com.fm.lib.app.Provider;
import com.fm.platform.interfaces.SystemMessages.MessageType;

import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/** J2: the system message dialog and the self-closing tray message (Swing, under Xvfb). */
class PlatformSystemMessagesTest {

    @Test
    void systemMessageShowsModalAndCallsBackTrayMessageDisposesItself() throws Exception {
        TestCaller.start(true);
        // MouseEvent is initialised here, before any window shows: initialising it on the AWT event
        // thread while the X toolkit thread needs it too deadlocks the JDK.
        MouseEvent.getMouseModifiersText(0);
        CountDownLatch closed = new CountDownLatch(1);
        // The start time is taken before the call, so the measured delay includes the call itself.
        long start = System.currentTimeMillis();
        Provider.getPlatformWrapper().getSystemMessages()
                .showSystemMessage("Track list saved", "Player notice", MessageType.INFORMATION, closed::countDown);
        assertTrue(findDialog("Player notice").isEmpty(), "the dialog comes only after the delay");

        JDialog dialog = waitFor(() -> findDialog("Player notice"));
        // The 280 ms threshold leaves timer slack against the expected 300 ms.
        assertTrue(System.currentTimeMillis() - start >= 280, "shown after about 300 ms");
        assertEquals(Dialog.ModalityType.APPLICATION_MODAL, dialog.getModalityType());
        assertTrue(labelTexts(dialog).contains("Track list saved"));

        // The event has a click count of 2 at (5, 5). invokeAndWait runs the dialog's listeners on
        // the event thread before the test continues.
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(
                new MouseEvent(dialog, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false)));
        assertTrue(closed.await(5, TimeUnit.SECONDS), "the close callback ran");
        // A dialog that is no longer displayable has been disposed.
        waitFor(() -> Optional.of(dialog).filter(d -> !d.isDisplayable()));

        JDialog toast = MessageHelper.createTrayMessageDialog("Update ready", MessageType.WARNING);
        assertTrue(labelTexts(toast).contains("DesktopPlayer: Update ready"));
        // The null-type dialog is only checked for its text and disposed without ever being shown.
        JDialog untyped = MessageHelper.createTrayMessageDialog("Plain note", null);
        assertTrue(labelTexts(untyped).contains("Plain note"));
        untyped.dispose();
        long shown = System.currentTimeMillis();
        MessageHelper.showTrayMessage(toast, 400);
        assertTrue(toast.isVisible());
        waitFor(() -> Optional.of(toast).filter(d -> !d.isDisplayable()));
        // The 380 ms threshold leaves timer slack against the 400 ms passed to showTrayMessage.
        assertTrue(System.currentTimeMillis() - shown >= 380, "disposed after the given time");
    }

    /**
     * Returns the first visible JDialog whose title matches exactly; hidden or disposed dialogs
     * are ignored.
     */
    private static Optional<JDialog> findDialog(String title) {
        return Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isVisible() && title.equals(((JDialog) w).getTitle()))
                .map(w -> (JDialog) w).findFirst();
    }

    /**
     * Walks the component tree recursively and collects each JLabel's text, one per line. A JLabel
     * is itself a Container, but the first branch catches it, so its children are never walked.
     */
    private static String labelTexts(Container container) {
        StringBuilder sb = new StringBuilder();
        for (Component c : container.getComponents()) {
            if (c instanceof JLabel) {
                sb.append(((JLabel) c).getText()).append('\n');
            } else if (c instanceof Container) {
                sb.append(labelTexts((Container) c));
            }
        }
        return sb.toString();
    }

    /**
     * Polls every 20 ms for up to 10 s and returns the found value. fail throws, so its declared
     * return value is never used.
     */
    private static <T> T waitFor(java.util.function.Supplier<Optional<T>> probe) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            Optional<T> found = probe.get();
            if (found.isPresent()) {
                return found.get();
            }
            Thread.sleep(20);
        }
        return fail("timed out");
    }
}
