/*
 * Tests the Linux update installer. The first test starts a child JVM with a recording
 * x-terminal-emulator script first on PATH. In it, InstallMain calls installUpdate, then enables
 * silent update and calls silentInstallUpdate, both on a shell script with a package-style name.
 * The parent then checks that each call ran the file once through sudo, that both built the same
 * command, and that the output landed in the fixed install log. The second test builds the command
 * list directly and checks that the password is absent from it.
 */
package com.fm.desktop.common.tools.linux;

import com.fm.core.BuildConfigHelper;
import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.core.interfaces.UpdateInstaller;
import com.fm.desktop.common.tools.PlatformProvider;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * L2: both installers run the downloaded file through x-terminal-emulator and "sudo -S", and the
 * install log appears. A child JVM has a recording x-terminal-emulator stand-in first on its PATH
 * (it runs the command string through sh, as a terminal's -e does).
 */
class LinuxUpdateInstallerTest {

    /**
     * This is the fixed path that the installer's command redirects into. It lives outside the
     * temp folder, so the test skips when it already exists and deletes it in finally.
     */
    private static final File INSTALL_LOG = new File("/tmp/fm_install_log.txt");

    @Test
    void installAndSilentInstallRunTheFileThroughTerminalAndSudo() throws Exception {
        assumeFalse(INSTALL_LOG.exists(), INSTALL_LOG + " is left from elsewhere");
        Path dir = Files.createTempDirectory("fminstall");
        Path bin = Files.createDirectory(dir.resolve("bin"));
        Path terminalArgs = dir.resolve("terminal.txt");
        Path runs = dir.resolve("runs.txt");
        Path terminal = bin.resolve("x-terminal-emulator");
        // The script prints each argument on its own line into terminal.txt, drops a leading -e
        // and runs the rest through sh. Two installer calls that each pass -e and one command
        // string therefore leave four lines.
        Files.writeString(terminal, "#!/bin/sh\nprintf '%s\\n' \"$@\" >> '" + terminalArgs + "'\n"
                + "[ \"$1\" = \"-e\" ] && shift\nexec /bin/sh -c \"$*\"\n");
        assertTrue(terminal.toFile().setExecutable(true));
        Path update = dir.resolve("Player-2.1.0.deb");
        // The update file is a shell script despite its .deb name. When run, it prints the user it
        // runs as, which goes into the install log, and appends one line to runs.txt.
        Files.writeString(update, "#!/bin/sh\necho \"installed by $(id -un)\"\necho run >> '" + runs + "'\n");

        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), InstallMain.class.getName(), update.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("child.log").toFile());
        Map<String, String> env = builder.environment();
        // Prepending bin makes the recording script win over any terminal emulator installed on
        // the system.
        env.put("PATH", bin + File.pathSeparator + env.get("PATH"));
        try {
            Process child = builder.start();
            assertTrue(child.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue(), () -> readQuietly(dir.resolve("child.log")));
            long end = System.currentTimeMillis() + 10_000;
            // readQuietly yields an empty string while runs.txt is absent, which counts as zero
            // lines, so the loop waits up to 10 s for both runs.
            while (readQuietly(runs).lines().count() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(2, readQuietly(runs).lines().count(), "each installer ran the file once");

            List<String> args = Files.readAllLines(terminalArgs);
            assertEquals(4, args.size(), args.toString());
            assertEquals("-e", args.get(0));
            // The command pipes into sudo -S, which reads the password from standard input, and
            // redirects the file's output into the log.
            assertTrue(args.get(1).contains("| sudo -S '" + update + "' > " + INSTALL_LOG), args.get(1));
            assertEquals(args.get(1), args.get(3));
            // The single > truncates the log on each run, so only one line remains. Seeing root
            // there shows sudo ran the file as root.
            assertEquals("installed by root", readQuietly(INSTALL_LOG.toPath()).trim());
        } finally {
            INSTALL_LOG.delete();
        }
    }

    @Test
    void adminPasswordIsNotInTheTerminalArguments() {
        List<String> commands = new LinuxUpdateInstaller().createCommandsToUpdate(new File("/tmp/Player-2.1.0.deb"), "pass-7");
        // The check searches the text of every command, so the password must reach sudo some other
        // way than the argument strings.
        assertFalse(commands.toString().contains("pass-7"), commands.toString());
    }

    /** The caller with its GUI, installing the file by the user's action, then silently. */
    public static class InstallMain {
        public static void main(String[] args) throws Throwable {
            TestCaller.start(true).registerMain();
            UpdateInstaller installer = PlatformProvider.getPlatformTools().getUpdateInstaller();
            File update = new File(args[0]);
            boolean installed = installer.installUpdate(update);
            // The setting is switched on only between the two calls. Exit code 4 marks that either
            // installer returned false.
            BuildConfigHelper.setSetting("enableSilentUpdate", "true");
            boolean silentInstalled = installer.silentInstallUpdate(update);
            System.exit(installed && silentInstalled ? 0 : 4);
        }
    }

    /**
     * Any read failure, including a missing file, returns an empty string, so the waiting loops
     * and failure messages never throw.
     */
    private static String readQuietly(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }
}
