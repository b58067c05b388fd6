/*
 * Checks the Linux platform wrapper against the real system. One TestCaller and wrapper are set up
 * for all tests, after the brand name is set. The tests compare the application folder and a
 * copied asset with their expected location and bytes. They also compare the device id with what a
 * second wrapper and the DEVID.DAT file hold, and the OS and machine info with uname,
 * /proc/meminfo and /proc/cpuinfo.
 */
package com.fm.desktop.common.wrappers.linux;

import com.fm.core.BuildConfigHelper;
import com.fm.core.interfaces.IFileStorage;
import com.fm.desktop.common.TestCaller;
import com.fm.lib.app.Provider;
import com.fm.lib.platform.Interfaces.SystemWrapper;
import com.fm.lib.platform.PlatformWrapper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** H1, H2: the Linux wrapper's file storage and system info. */
class LinuxPlatformWrapperTest {

    private static TestCaller caller;
    private static PlatformWrapper wrapper;

    @BeforeAll
    static void start() throws Exception {
        // The brand is set before the caller starts, and the application folder checked below
        // carries its name in lower case under the caller's root directory.
        BuildConfigHelper.setSetting("brandName", "TestBrand");
        caller = TestCaller.start(false);
        wrapper = Provider.getPlatformWrapper();
    }

    @Test
    void appFolderUnderRootDirAndAssetCopiedOut(@TempDir Path target) throws Throwable {
        IFileStorage storage = wrapper.getFileStorage();
        File app = storage.getApplicationFolder();

        assertEquals(new File(caller.rootDir, "testbrand"), app);
        assertTrue(app.isDirectory());

        // The asset path is relative to the assets root; the copied file is compared with the same
        // resource read from /app/assets on the classpath.
        storage.copyFilesFromAssets(Provider.getAppLogger(), "images/app_icon_40x40.png", target.toFile());
        try (InputStream in = getClass().getResourceAsStream("/app/assets/images/app_icon_40x40.png")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(target.resolve("app_icon_40x40.png")));
        }
    }

    @Test
    void deviceIdPersistedOsInfoFromUnameMachineInfo() throws Throwable {
        SystemWrapper system = wrapper.getSystem();
        String id = system.getDeviceID();

        // UUID.fromString throws when the id is not in UUID form, which fails the test.
        UUID.fromString(id);
        // A new wrapper must read back the same id rather than generate one, and the file content
        // must match it exactly.
        assertEquals(id, new LinuxPlatformWrapper(false).getSystem().getDeviceID(), "read back by a second wrapper");
        assertEquals(id, Files.readString(new File(wrapper.getFileStorage().getApplicationFolder(), "DEVID.DAT").toPath()));

        Process uname = new ProcessBuilder("uname", "-a").start();
        String expected = new String(uname.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        long deadline = System.currentTimeMillis() + 10_000;
        // getOsInfo is polled for up to 10 s until it matches the uname -a output, so a value that
        // fills in later still passes.
        while (!expected.equals(system.getOsInfo()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(expected, system.getOsInfo());

        // MemTotal is given in kB; stripping all non-digits and dividing by 1024 gives MB, for
        // example 16384000 kB gives 16000.
        long memTotalMb = Files.readAllLines(Path.of("/proc/meminfo")).stream()
                .filter(l -> l.startsWith("MemTotal:"))
                .mapToLong(l -> Long.parseLong(l.replaceAll("\\D", "")) / 1024).findFirst().orElseThrow();
        // Each logical CPU has its own line starting with "processor".
        long cpus = Files.readAllLines(Path.of("/proc/cpuinfo")).stream().filter(l -> l.startsWith("processor")).count();
        String info = system.collectMachineInfo().toString();
        assertTrue(info.contains("common description of central processor") && info.contains(cpus + " logical CPU(s)"), info);
        assertTrue(info.contains("OR total RAM = " + memTotalMb + " Mb"), info);
    }
}
