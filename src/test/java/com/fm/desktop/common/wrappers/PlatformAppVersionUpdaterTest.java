/*
 * Tests the version updater's download against an HttpServer on a loopback port. The server's
 * handler blocks on a latch before sending 300,000 random bytes. That lets the test first see the
 * in-progress state in RuntimeCache: an UpdateAppFileInfo with the local path and display version,
 * not finished, and no file yet under its final name. After releasing the latch, the test waits
 * for the finished flag and compares the saved file byte for byte.
 */
package com.fm.desktop.common.wrappers;

import com.fm.core.UpdateAppFileInfo;
import com.fm.core.UpdateResponse;
import com.fm.desktop.common.TestCaller;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.config.Config;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** L1: an update file downloaded from a loopback HTTP server into the update folder, progress kept in RuntimeCache. */
class PlatformAppVersionUpdaterTest {

    @Test
    void downloadsUnderPlayerNameAndRecordsProgress() throws Exception {
        TestCaller.start(false);
        byte[] payload = new byte[300_000];
        // The fixed seed makes the payload identical on every run.
        new Random(6).nextBytes(payload);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/files/", exchange -> {
            try {
                // The handler waits at most 20 s. The finally block also counts down, so a failed
                // test does not leave the server thread blocked for that long.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, payload.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(payload);
            }
        });
        server.start();
        try {
            UpdateResponse.VersionObject version = new UpdateResponse.VersionObject();
            // The URL's last segment, DesktopPlayer-2.1.0.deb, differs from the expected local
            // name, Player-2.1.0.deb, so the test pins the naming the updater applies.
            version.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/DesktopPlayer-2.1.0.deb";
            version.displayVersion = "2.1.0";
            File expected = new File(Config.getUpdateAppFolder(), "Player-2.1.0.deb");

            // This call must return while the server is still blocked, because the latch is only
            // released further down; progress is then visible only through RuntimeCache.
            Provider.getPlatformWrapper().getAppVersionUpdater().downloadUpdateAppFileFtNotify(version);
            waitFor(() -> info() != null);
            assertFalse(info().isDownloadFinished());
            assertEquals(expected.getAbsolutePath(), info().getUpdateAppFileLocalFull());
            assertEquals("2.1.0", info().getDisplayVersion());
            // Nothing may exist under the final name while the bytes are still held back.
            assertFalse(expected.exists());

            release.countDown();
            waitFor(() -> info().isDownloadFinished());
            assertArrayEquals(payload, Files.readAllBytes(expected.toPath()));
            // Once the download finishes, no tmp_-prefixed file may remain beside the result.
            assertFalse(new File(expected.getParentFile(), "tmp_" + expected.getName()).exists());
        } finally {
            release.countDown();
            server.stop(0);
        }
    }

    private static UpdateAppFileInfo info() {
        return RuntimeCache.getInstance().getConfigSetting().getUpdateAppFileInfo();
    }

    /**
     * Polls every 20 ms and fails with "timed out" once 15 s have passed without the condition
     * holding.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }
}
