package com.fm.desktop.common.helpers;

import com.fm.desktop.common.TestCaller;
import com.fm.lib.config.Config;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** I3: the autostart .bat in the application folder holds one start line. */
class RestartHelperTest {

    @Test
    void autoStartBatHoldsOneStartLine() throws Throwable {
        TestCaller.start(false);
        RestartHelper.createFmAutoStartBat("\"C:\\Program Files\\Player\\startPlayer.bat\" /a=1");
        File bat = RestartHelper.createFmAutoStartBat("\"C:\\P\\startPlayer.bat\"");

        assertEquals(new File(Config.getAppFolder(), "PlayerCPWAutoStart.bat"), bat);
        assertEquals(List.of(" start \"\" /I \"C:\\P\\startPlayer.bat\""), Files.readAllLines(bat.toPath()),
                "a shorter second command leaves nothing of the first");
    }
}
