/*
 * Checks RestartHelper's Windows autostart file and its Linux relaunch. The first test writes the
 * .bat twice and reads it back. The second checks the built relaunch command, then runs
 * RestartMain in a child JVM that feeds crash arguments through ProcessParamsHelper and asks
 * AppManager for a delayed restart. A shell script put at the launcher path writes the arguments
 * it got and a millisecond timestamp to a record file, which the test polls and compares with the
 * time the child printed.
 */
package com.fm.desktop.common.helpers;

import com.fm.core.enums.AppCloseSource;
import com.fm.desktop.common.TestCaller;
import com.fm.lib.app.AppManager;
import com.fm.lib.config.Config;
import com.fm.libcore4all.utils.CrashInfo;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * I3: the autostart .bat in the application folder holds one start line.
 * K3: the Linux relaunch command with the crash sequence as named arguments, and a restart that, after
 * its delay, closes the JVM through AppManager and starts the relaunch command from its shutdown hook. The launcher path is fixed in the code,
 * so a recording stand-in is put there for the test (only when none exists) and removed.
 */
class RestartHelperTest {

    /**
     * Fixed path that the relaunch command starts; the script is created there and deleted only
     * when no file was there before.
     */
    private static final File LAUNCHER = new File("/usr/local/bin/avfmplayer");

    @Test
    void autoStartBatHoldsOneStartLine() throws Throwable {
        TestCaller.start(false);
        // Written first with a longer command, so the second write must replace it fully.
        RestartHelper.createFmAutoStartBat("\"C:\\Program Files\\Player\\startPlayer.bat\" /a=1");
        File bat = RestartHelper.createFmAutoStartBat("\"C:\\P\\startPlayer.bat\"");

        assertEquals(new File(Config.getAppFolder(), "PlayerCPWAutoStart.bat"), bat);
        assertEquals(List.of(" start \"\" /I \"C:\\P\\startPlayer.bat\""), Files.readAllLines(bat.toPath()),
                "a shorter second command leaves nothing of the first");
    }

    @Test
    void relaunchesLauncherWithCountedCrashSequence() throws Throwable {
        TestCaller caller = TestCaller.start(false);
        CrashInfo crashInfo = new CrashInfo();
        crashInfo.crashSequenceCount = 3;
        crashInfo.crashSequenceStartTime = 1000L;
        // Count 3 and start time 1000 become named arguments after the launcher path; the java
        // path passed in doesn't appear in the command.
        assertEquals("/usr/local/bin/avfmplayer /crashcount=3 /crashtime=1000", RestartHelper.buildRestartCommand(crashInfo, "/usr/bin/java", ""));

        assumeFalse(LAUNCHER.exists(), LAUNCHER + " is installed here; not replaced");
        File record = new File(caller.rootDir, "relaunch.txt");
        File log = new File(caller.rootDir, "child.log");
        try {
            // The script overwrites the record with its arguments on one line, then appends the
            // epoch time in milliseconds as a second line.
            Files.writeString(LAUNCHER.toPath(), "#!/bin/sh\necho \"$@\" > '" + record + "'\ndate +%s%3N >> '" + record + "'\n");
            assertTrue(LAUNCHER.setExecutable(true));
            Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-cp", System.getProperty("java.class.path"), RestartMain.class.getName(),
                    "/crashtime=1000", "/crashcount=2")
                    .redirectErrorStream(true).redirectOutput(log).start();
            assertTrue(child.waitFor(60, TimeUnit.SECONDS));
            // The child must end with status 2 through the restart's close; status 1 would mean
            // RestartMain's 30 s sleep ran out first.
            assertEquals(2, child.exitValue(), () -> readQuietly(log));
            // The launch from the shutdown hook may finish after the child has exited, so the
            // record is polled for up to 10 s until both lines are there.
            long end = System.currentTimeMillis() + 10_000;
            while (readQuietly(record).split("\n").length < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            String[] relaunch = readQuietly(record).split("\n");
            // With /crashcount=2 on the child's command line, this restart counts as the third
            // crash of the sequence that started at 1000.
            assertEquals("/crashcount=3 /crashtime=1000", relaunch[0], "crash count 2 from the arguments, plus this restart");
            Matcher asked = Pattern.compile("restart asked at (\\d+)").matcher(readQuietly(log));
            assertTrue(asked.find(), () -> readQuietly(log));
            // The gap from the printed request time to the script's timestamp must be at least
            // DELAY_MS; for example, asked at 5000 and launched at 6600 passes for 1500.
            assertTrue(Long.parseLong(relaunch[1]) - Long.parseLong(asked.group(1)) >= RestartMain.DELAY_MS, "relaunched after the delay");
        } finally {
            LAUNCHER.delete();
        }
    }

    /** A caller started after a crash, restarting the application. */
    public static class RestartMain {
        static final int DELAY_MS = 1500;

        public static void main(String[] args) throws Exception {
            TestCaller.start(false, args);
            // Reads /crashtime and /crashcount from the arguments, so the restart counts on from
            // them.
            ProcessParamsHelper.processCrashParams();
            System.out.println("restart asked at " + System.currentTimeMillis());
            AppManager.getInstance().restartApp(AppCloseSource.trayHelper_closeApplication, DELAY_MS);
            // Keeps the main thread alive so that only the restart ends the JVM; reaching the exit
            // below gives status 1.
            Thread.sleep(30_000);
            System.exit(1);
        }
    }

    private static String readQuietly(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            return e.toString();
        }
    }
}
