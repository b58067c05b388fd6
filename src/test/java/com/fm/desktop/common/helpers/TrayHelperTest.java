/*
 * With a GUI caller whose main stage is registered and shown at a known place, checks that
 * TrayHelper reports no tray on Linux, adds no icon, and keeps the stage's exact place and size
 * when saving them before a hide to the tray.
 */
package com.fm.desktop.common.helpers;

import com.fm.desktop.common.TestCaller;

import javafx.geometry.Rectangle2D;

import java.awt.SystemTray;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** J1: no tray on Linux, so no icon is added; the main stage's place and size are kept before hiding to the tray. */
class TrayHelperTest {

    @Test
    void noTrayOnLinuxAndStageCoordsKept() throws Exception {
        TestCaller caller = TestCaller.start(true);
        caller.registerMain();
        TestCaller.onFx(() -> {
            caller.mainStage.applyCoordsFtSize(new Rectangle2D(30, 40, 320, 240));
            caller.mainStage.show();
            return null;
        });

        assertFalse(TrayHelper.isTraySupported());
        TrayHelper.getInstance().addTrayIcon();
        // Passes either when AWT has no tray at all or when a tray exists but holds no icons.
        assertTrue(!SystemTray.isSupported() || SystemTray.getSystemTray().getTrayIcons().length == 0);

        // Saved from the shown stage; the getter must return the exact rectangle applied above.
        TrayHelper.getInstance().saveStageCoordsBeforeHideToTray(caller.mainStage);
        assertEquals(new Rectangle2D(30, 40, 320, 240), TrayHelper.getInstance().getMainOrLimitedStageCoordsBeforeHideToTray());
        TestCaller.onFx(() -> { caller.mainStage.hide(); return null; });
    }
}
