/*
 * Tests two Linux platform-tool behaviours against the real system. The first test runs the tools'
 * init twice. It uses the core library's modification time to show that the second call leaves the
 * unpacked libVLC folder alone. It then creates a vlcj MediaPlayerFactory and reads
 * /proc/self/maps to confirm that libvlc.so was mapped from that folder. The second test writes
 * shell scripts named xdg-open and shutdown that log their arguments, puts their folder first on
 * the PATH of a child JVM running OsActions, and compares the recorded lines.
 */
package com.fm.desktop.common.tools.linux;

import com.fm.core.enums.AppCloseSource;
import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.core.interfaces.PlatformTools;
import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;

import static org.junit.jupiter.api.Assertions.*;

/** H4, H5: libVLC unpacked and registered; OS actions start their commands. */
class LinuxPlatformToolsTest {

    @Test
    void initUnpacksLibVlcOnceAndVlcjLoadsIt() throws Exception {
        TestCaller.start(false);
        PlatformTools tools = PlatformProvider.getPlatformTools();
        File libVlc = new File(Config.getAppFolder(), "LIBVLC");

        tools.init();
        assertEquals(libVlc.toPath(), tools.getFullPathToLibVlc());
        // init must have produced both the core library and the plugin folder; the check ties the
        // library's versioned file name to this folder.
        Path core = libVlc.toPath().resolve("libvlccore.so.9");
        assertTrue(Files.isRegularFile(core) && Files.isDirectory(libVlc.toPath().resolve("vlc/plugins")));

        // A fixed timestamp far in the past is written onto the core library, so if the second
        // init extracted again, the file's time would change and the assertion would fail.
        FileTime old = FileTime.fromMillis(1_000_000_000_000L);
        Files.setLastModifiedTime(core, old);
        tools.init();
        assertEquals(old, Files.getLastModifiedTime(core), "a second init does not unpack again");

        MediaPlayerFactory factory = new MediaPlayerFactory();
        try {
            // /proc/self/maps lists every file mapped into this JVM, so finding the folder's path
            // proves libvlc.so was loaded from the unpacked copy rather than from another
            // location.
            assertTrue(Files.readString(Path.of("/proc/self/maps")).contains(libVlc + "/libvlc.so"),
                    "libVLC is loaded from " + libVlc);
        } finally {
            // The factory is released in finally, so its native instance is freed even when the
            // assertion fails.
            factory.release();
        }
    }

    @Test
    void openUrlAndRebootStartTheirCommands(@TempDir Path tmp) throws Exception {
        Path bin = Files.createDirectories(tmp.resolve("bin"));
        Path calls = tmp.resolve("calls.txt");
        for (String name : new String[]{"xdg-open", "shutdown"}) {
            Path script = bin.resolve(name);
            // Each script appends its own name and all its arguments as one line to calls.txt, so
            // every command run leaves exactly one line.
            Files.writeString(script, "#!/bin/sh\necho \"" + name + " $*\" >> '" + calls + "'\n");
            assertTrue(script.toFile().setExecutable(true));
        }
        String java = PlatformProvider.getPlatformTools().getJavaPath();
        assertTrue(new File(java).canExecute(), java);

        // The actions run in a separate JVM because PATH can only be changed for a child's
        // environment; the child's output and errors go to child.log, which becomes the failure
        // message.
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                OsActions.class.getName(), "http://127.0.0.1:9/page?a=1")
                .redirectErrorStream(true).redirectOutput(tmp.resolve("child.log").toFile());
        pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        Process child = pb.start();
        try {
            assertTrue(child.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue(), Files.readString(tmp.resolve("child.log")));
            // The commands may still be running after the child exits, so the file is polled every
            // 20 ms for up to 10 s until both lines exist.
            long deadline = System.currentTimeMillis() + 10_000;
            while ((!Files.exists(calls) || Files.readAllLines(calls).size() < 2) && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            List<String> lines = Files.readAllLines(calls);
            // The lines are compared as a set because the two scripts can finish in either order.
            assertEquals(Set.of("xdg-open http://127.0.0.1:9/page?a=1", "shutdown -r now"), new HashSet<>(lines));
        } finally {
            child.destroyForcibly();
        }
    }

    /** The child JVM: the caller asks for a URL and a reboot, with stand-in commands first on PATH. */
    public static class OsActions {
        public static void main(String[] args) throws Exception {
            // If the first PATH entry has no executable shutdown, the child exits with 3 before
            // anything runs, and the parent's exit-code check fails.
            String first = System.getenv("PATH").split(File.pathSeparator)[0];
            if (!new File(first, "shutdown").canExecute()) {
                System.exit(3); // never reach the real shutdown
            }
            TestCaller.start(false);
            PlatformProvider.getPlatformTools().openUrl(args[0]);
            Provider.getPlatformWrapper().rebootSystem(AppCloseSource.trayHelper_closeApplication);
            System.exit(0);
        }
    }
}
