/*
 * Drives LinuxFSUtils through a folder's life under a JUnit temporary directory: a nested path is
 * created, its rights are set, then its top folder is removed with its content. Each call gets the
 * app logger and a password string and returns success as a boolean.
 */
package com.fm.desktop.common.core.utils;

import com.fm.lib.app.Provider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import static org.junit.jupiter.api.Assertions.*;

/** H6: a folder is created, chmodded and removed through sudo -S. */
class LinuxFSUtilsTest {

    @Test
    void createChmodRemoveThroughSudo(@TempDir Path tmp) throws Exception {
        LinuxFSUtils fs = LinuxFSUtils.getInstance();
        File folder = tmp.resolve("a/b").toFile();

        assertTrue(fs.createAnyFolderPathAsSudo(Provider.getAppLogger(), folder.getPath(), "pw"));
        assertTrue(folder.isDirectory());
        assertTrue(fs.setRightsForAnyFile(Provider.getAppLogger(), folder.getPath(), 705, "pw"));
        // The three digits of 705 map in turn to owner rwx, group none and others r-x.
        assertEquals("rwx---r-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(folder.toPath())));
        // Removing "a" must take "b" with it, so removal of content is covered.
        assertTrue(fs.removeAnyPathWithContentAsSudo(Provider.getAppLogger(), tmp.resolve("a").toString(), "pw"));
        assertFalse(tmp.resolve("a").toFile().exists());
    }
}
