/*
 * Packs a list of files and folders into one zip archive. Each entry is named by its path relative
 * to the source's parent folder, so every source keeps its own top-level name. Folder trees are
 * walked fully, and directory entries end in '/'.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    private static final String TAG = "ZipUtil";

    /**
     * Writes a zip holding each source under its own name; folders are added with their whole
     * content. Failures throw.
     */
    public static void createZip(IAppLogger appLogger, String zipFilePath, List<File> sources) throws IOException {
        // Files.newOutputStream creates the file or truncates an existing one at zipFilePath.
        try (OutputStream out = Files.newOutputStream(new File(zipFilePath).toPath());
             ZipOutputStream zos = new ZipOutputStream(out)) {
            for (File source : sources) {
                // The parent is taken from the absolute path, so a bare relative name such as
                // "logs" still has a folder to relativize against.
                Path base = source.toPath().toAbsolutePath().getParent();
                try (Stream<Path> paths = Files.walk(source.toPath().toAbsolutePath())) {
                    for (Path path : (Iterable<Path>) paths::iterator) {
                        // Zip names use '/', e.g. /data/logs/a.txt under source /data/logs becomes
                        // "logs/a.txt".
                        String name = base.relativize(path).toString().replace(File.separatorChar, '/');
                        if (Files.isDirectory(path)) {
                            zos.putNextEntry(new ZipEntry(name + "/"));
                        } else {
                            // Two sources with the same name would give the same entry name, which
                            // ZipOutputStream rejects with a ZipException.
                            zos.putNextEntry(new ZipEntry(name));
                            Files.copy(path, zos);
                        }
                        zos.closeEntry();
                    }
                }
            }
        }
        // This is logged only after both streams have closed, when the archive is complete.
        appLogger.info(TAG, "Zip created: " + zipFilePath);
    }
}
