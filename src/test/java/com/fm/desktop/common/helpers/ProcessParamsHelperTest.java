/*
 * Starts a headless TestCaller with cache, key and machine-key arguments, then runs each
 * ProcessParamsHelper step in turn and checks its effect on Config and the saved config.json, on
 * calls recorded by the caller, and on its private preferences. It then plants installer files in
 * the fixed install folder and in the system storage folder to see them read or copied. Last, a
 * child JVM shows /nolaunch ending the process with status 0. The recording TestCaller is the
 * state every step writes into.
 */
package com.fm.desktop.common.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.desktop.common.TestCaller;
import com.fm.desktop.common.tools.linux.LinuxPlatformTools;
import com.fm.lib.config.Config;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * K2: launch arguments and installer files reach Config, the caller's session and preferences,
 * and the application folder; /nolaunch ends the JVM. (The crash arguments are shown reaching
 * AppManager by the relaunch in RestartHelperTest.)
 */
class ProcessParamsHelperTest {

    /**
     * Fixed path that the machine key is read from; written only when no file exists there.
     */
    private static final File INSTALLED_CONFIG = new File("/tmp/avfmplayer/config.json");

    @Test
    void argumentsAndInstallerFilesReachTheirPlaces() throws Exception {
        // Skipped rather than overwriting a file this test didn't create.
        assumeFalse(INSTALLED_CONFIG.exists(), INSTALLED_CONFIG + " is left from elsewhere");
        File cacheDir = Files.createTempDirectory("fmcache").toFile();
        TestCaller caller = TestCaller.start(false, "/cachedir=" + cacheDir, "/key=LIC-42", "/machinekey=mk-arg");

        // The cache path must reach both the in-memory config and config.json in the app folder.
        ProcessParamsHelper.processCacheDirParam();
        assertEquals(cacheDir.getPath(), Config.getInstance().params.cache_path);
        assertEquals(cacheDir.getPath(),
                new ObjectMapper().readTree(new File(Config.getAppFolder(), "config.json")).get("cache_path").asText());

        ProcessParamsHelper.processKeyParam();
        // A recorded call string holds the method and its arguments; the whole list is printed on
        // failure.
        assertTrue(caller.calls.contains("PrivateSession.setLicenseKey[LIC-42]"), caller.calls.toString());

        ProcessParamsHelper.processMachineKeyParam();
        assertEquals("mk-arg", caller.privatePreferences.get("uid_key"));
        assertTrue(caller.calls.contains("PrivatePreferences.apply()"));

        // mkdirs returns false when the folder already exists, so the finally block removes only a
        // folder made here.
        boolean madeDir = INSTALLED_CONFIG.getParentFile().mkdirs();
        try {
            Files.writeString(INSTALLED_CONFIG.toPath(), "{\"machineKey\":\"mk-file\"}");
            // The file's machineKey replaces the "mk-arg" value stored from the argument above.
            LinuxPlatformTools.readMachineKeyFromFSAsSafe();
            assertEquals("mk-file", caller.privatePreferences.get("uid_key"));
        } finally {
            INSTALLED_CONFIG.delete();
            if (madeDir) {
                INSTALLED_CONFIG.getParentFile().delete();
            }
        }

        File external = new File(ConfigHelper.getSystemStorageDir(), "externalConfig.json");
        try {
            Files.writeString(external.toPath(), "{\"port\":18123}");
            // The external config must arrive in the app folder with exactly the same text.
            ConfigHelper.prepareInstalledConfig();
            assertEquals("{\"port\":18123}", Files.readString(new File(Config.getAppFolder(), "externalConfig.json").toPath()));
        } finally {
            external.delete();
        }

        File log = new File(caller.rootDir, "nolaunch.log");
        // A separate JVM on the same class path, because /nolaunch ends the whole process; output
        // and errors go to one log, which is shown if the status is wrong.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), NoLaunchMain.class.getName(), "/nolaunch=1")
                .redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue(), () -> readQuietly(log));
    }

    /** A caller that stops at /nolaunch, as its installer asks; any later step ends with 3. */
    public static class NoLaunchMain {
        public static void main(String[] args) throws Exception {
            TestCaller.start(false, args);
            // If this call returns, the exit below gives status 3; only an exit with 0 from within
            // it passes the test.
            ProcessParamsHelper.processNolaunchParam();
            System.exit(3);
        }
    }

    /**
     * Returns the file's text, or the exception's text if it can't be read, so building an
     * assertion message never throws.
     */
    private static String readQuietly(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            return e.toString();
        }
    }
}
