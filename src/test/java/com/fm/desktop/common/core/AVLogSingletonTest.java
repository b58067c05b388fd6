/*
 * Redirects user.home to a temporary folder and initialises the AV log there. The test checks that
 * the new file is readable and writable by every user and that a first record is appended after
 * the creation line. It then pads the file to exactly 10 MB, so the next record must replace the
 * old content with a fresh file that starts with the deletion note. The real home is restored in
 * finally.
 */
package com.fm.desktop.common.core;

import com.fm.lib.app.Provider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import static org.junit.jupiter.api.Assertions.*;

/** O1: the AV log lives in ~/playerLog/AVLog.log, open to every user from the first start, and starts anew past 10 MB. */
class AVLogSingletonTest {

    @Test
    void logUnderHomeStartsAnewPastTenMb(@TempDir Path home) throws Exception {
        String realHome = System.getProperty("user.home");
        // The log path is derived from user.home, so the whole log lands under the temporary
        // folder.
        System.setProperty("user.home", home.toString());
        try {
            AVLogSingleton.initAVLogFileAndSetRights(Provider.getAppLogger());
            Path log = home.resolve("playerLog/AVLog.log");
            // rw-rw-rw- is mode 666: read and write for owner, group and others.
            assertEquals("rw-rw-rw-", PosixFilePermissions.toString(Files.getPosixFilePermissions(log)), "rights set on the first start");
            AVLogSingleton.getInstance().addToAVLog("first record");
            String text = Files.readString(log);
            assertTrue(text.contains("Empty AVLog.log file was created successfully!") && text.contains(" - first record"), text);

            try (RandomAccessFile f = new RandomAccessFile(log.toFile(), "rw")) {
                // 10 * 1024 * 1024 = 10,485,760 bytes of zero padding, so the next record finds
                // the file at the size limit.
                f.setLength(10 * 1024 * 1024);
            }
            AVLogSingleton.getInstance().addToAVLog("after rollover");
            text = Files.readString(log);
            assertTrue(text.startsWith("Old log file was deleted"), text);
            // Under 1000 characters shows that the padded content was dropped and not kept.
            assertTrue(text.contains(" - after rollover") && text.length() < 1000, text);
        } finally {
            System.setProperty("user.home", realHome);
        }
    }
}
