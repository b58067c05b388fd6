/*
 * Starts a GUI caller, registers its main stage, and checks the platform layer that comes up.
 * PlatformProvider must hand out the Linux wrapper and tools, the same wrapper must be published
 * through Provider, the main wrapper must hold the caller's stage, and every service the wrapper
 * offers must be present. An IStage made from the main stage is then driven on the FX thread.
 */
package com.fm.desktop.common.tools;

import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.core.IStageImpl;
import com.fm.desktop.common.core.interfaces.IStage;
import com.fm.desktop.common.providers.DesktopProvider;
import com.fm.desktop.common.tools.linux.LinuxPlatformTools;
import com.fm.desktop.common.wrappers.linux.LinuxPlatformWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.platform.PlatformWrapper;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A1/A2: the caller registers itself, the Linux platform layer comes up, stages are adapted. */
class PlatformProviderTest {

    @Test
    void linuxWrapperServicesAndStageAdapter() throws Exception {
        TestCaller caller = TestCaller.start(true);
        caller.registerMain();
        PlatformWrapper wrapper = PlatformProvider.getPlatformWrapper();

        assertInstanceOf(LinuxPlatformWrapper.class, wrapper);
        assertInstanceOf(LinuxPlatformTools.class, PlatformProvider.getPlatformTools());
        // The same instance, not only the same class, is reached both ways.
        assertSame(wrapper, Provider.getPlatformWrapper());
        assertSame(caller.mainStage, DesktopProvider.getMainWrapper().getIMainStage());
        for (Object service : new Object[]{wrapper.getDebugLogger(), wrapper.getPreferences(), wrapper.getDatabaseHelper(),
                wrapper.getCryptoManager(), wrapper.getSystemMessages(), wrapper.getStrings(), wrapper.getFileStorage(),
                wrapper.getSystem(), wrapper.getPlayerFactory(), wrapper.getAppVersionUpdater(), wrapper.getISPPlayerProvider()}) {
            assertNotNull(service);
        }

        TestCaller.onFx(() -> {
            // The setters go through the adapter to the JavaFX stage; the reads come back through
            // both the stage itself and the adapter's point objects.
            IStage stage = IStageImpl.createInstance(caller.mainStage);
            stage.setX(40); stage.setY(50); stage.setWidth(300); stage.setHeight(200);
            stage.show();
            assertEquals(40, caller.mainStage.getX());
            assertEquals(300, stage.getWindowSize().getX());
            assertEquals(50, stage.getWindowCoords().getY());
            assertTrue(caller.mainStage.isShowing());
            // Hidden within the same FX call, after the checks above passed.
            stage.hide();
            return null;
        });
    }
}
