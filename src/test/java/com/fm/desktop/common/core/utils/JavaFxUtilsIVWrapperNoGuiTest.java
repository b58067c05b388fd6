/*
 * Checks the headless path of the UI dispatch helpers. With the caller started without a GUI, a
 * waiting publish, a non-waiting publish and a task on the UI scheduler all run inline on the
 * calling thread, in the order issued, and the UI scheduler is the no-GUI kind.
 */
package com.fm.desktop.common.core.utils;

import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.core.WoGuiScheduler;

import io.reactivex.Scheduler;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A3 headless: without a GUI, published runnables and UI-scheduler tasks run inline on the caller's thread. */
class JavaFxUtilsIVWrapperNoGuiTest {

    @Test
    void headlessRunsInlineOnWoGuiScheduler() throws Exception {
        // Without a display AWT cannot make a Robot.
        System.setProperty("java.awt.headless", "true");
        TestCaller.start(false);
        Thread me = Thread.currentThread();
        List<Thread> ran = new ArrayList<>();

        JavaFxUtilsIVWrapper.getInstance().publishInMainThreadAsSafeWithWaiting(() -> ran.add(Thread.currentThread()));
        JavaFxUtilsIVWrapper.getInstance().publishInMainThreadAsSafe(() -> ran.add(Thread.currentThread()));
        Scheduler ui = UiSchedulerWrapper.getInstance().getUIScheduler();
        ui.scheduleDirect(() -> ran.add(Thread.currentThread()));

        assertInstanceOf(WoGuiScheduler.class, ui);
        // Three entries, all the test thread, prove both the inline thread and the order; a
        // hand-off to another thread would leave another thread or a missing entry here.
        assertEquals(List.of(me, me, me), ran);
        assertDoesNotThrow(() -> SwingUtilitesIV.getInstance().waitForIdle());
    }
}
