/*
 * A stateless singleton of file helpers built on java.nio.file. It reads and writes text and
 * bytes, copies files and folder trees, unpacks zip archives, deletes with retries or recursively,
 * waits for a folder to appear and sets permissions through chmod. Methods that are not declared
 * to throw log failures with the given logger and return a fallback value. Methods declaring
 * IOException pass the first failure on to the caller and may leave work half done.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers. Methods named ...AsSafe log errors with the given logger instead of throwing.
 */
public class FilesUtilsAll {

    private static final String TAG = "FilesUtilsAll";

    /**
     * All text here is read and written as UTF-8, whatever the platform's default charset.
     */
    public static final Charset CHARSET_UTF8 = StandardCharsets.UTF_8;

    /**
     * With these two values the folder wait polls about every 50 ms for at most 5 s, which is
     * roughly 100 checks.
     */
    private static final long FOLDER_WAIT_MAX_MS = 5000;
    private static final long FOLDER_WAIT_STEP_MS = 50;
    /**
     * The pause between delete attempts; with maxTryCount 3, a failure that persists costs two
     * pauses, about 400 ms, before it is rethrown.
     */
    private static final long DELETE_RETRY_PAUSE_MS = 200;

    private static final FilesUtilsAll instance = new FilesUtilsAll();

    public static FilesUtilsAll getInstance() {
        return instance;
    }

    private FilesUtilsAll() {
    }

    /**
     * On Mac/Unix opens read/write access to the path (recursively) for everyone with chmod and
     * waits for it. Does nothing on other systems or for a null path.
     */
    public void setAccessForFileForMacUsingProcessBuilderWithWaiting(IAppLogger appLogger, String path) {
        // Returns before starting any process on systems where chmod does not apply.
        if (path == null || !OSValidator.getInstance().isMacOrUnixAndNotAndroid()) {
            return;
        }
        try {
            // In chmod, a+rwX gives everyone read and write, and gives execute only to folders and
            // to files that already have it for someone. Applied with -R, this keeps folders
            // enterable without making data files executable.
            Process process = new ProcessBuilder("chmod", "-R", "a+rwX", path)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // waitFor blocks until chmod ends; because its output is discarded, it cannot fill a
            // pipe and stall the process.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                // A non-zero exit is logged without a throwable, since no Java exception occurred.
                appLogger.logError(TAG, "chmod exit code " + exitCode + " for " + path, null);
            }
        } catch (Throwable ex) {
            appLogger.logError(TAG, "setAccessForFileForMacUsingProcessBuilderWithWaiting: " + path, ex);
        }
    }

    // the whole text as UTF-8; "" for a missing or unreadable file
    public String getFileAsString(IAppLogger appLogger, File file) {
        String result = "";
        if (file != null && file.exists()) {
            try {
                // Files.readString throws on bytes that are not valid UTF-8; that is logged and
                // the empty default is returned.
                result = Files.readString(file.toPath(), CHARSET_UTF8);
            } catch (Throwable ex) {
                appLogger.logError(TAG, "getFileAsString: " + file, ex);
            }
        }
        return result;
    }

    public String convertBytesToString(byte[] bytes) {
        // This String constructor replaces invalid UTF-8 sequences instead of rejecting them.
        return bytes == null ? "" : new String(bytes, CHARSET_UTF8);
    }

    // null elements are skipped, close errors are ignored
    public void safeCloseCloseableCollection(List<Closeable> closeables) {
        if (closeables != null) {
            for (Closeable closeable : closeables) {
                safeClose(closeable);
            }
        }
    }

    // null elements are skipped, close errors are ignored
    public void safeCloseCloseable(Closeable[] closeables) {
        if (closeables != null) {
            for (Closeable closeable : closeables) {
                safeClose(closeable);
            }
        }
    }

    /**
     * Only IOException is swallowed; a RuntimeException thrown by close still propagates and stops
     * the loops above.
     */
    protected void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    // strips one trailing '/' or '\', e.g. "C:\App\" gives "C:\App"
    public String removeEndSeparatorIfNeed(String path) {
        String result = path;
        // Only one separator is removed: "a//" gives "a/" and "/" gives "", while null and "" pass
        // through unchanged.
        if (path != null && (path.endsWith("/") || path.endsWith("\\"))) {
            result = path.substring(0, path.length() - 1);
        }
        return result;
    }

    /**
     * Unpacks the archive into targetDir, creating it if needed. Existing files are overwritten.
     */
    public void unzipFile(File zipFile, File targetDir) throws IOException {
        // The target is made absolute and normalized first, so the startsWith check below compares
        // paths of the same form.
        Path target = targetDir.toPath().toAbsolutePath().normalize();
        Files.createDirectories(target);
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names may contain ".." or be absolute; once normalized, any path that
                // leaves the target fails startsWith and stops the whole unpack with an
                // IOException, leaving the files already extracted in place.
                Path dest = target.resolve(entry.getName()).normalize();
                if (!dest.startsWith(target)) {
                    throw new IOException("Zip entry is outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(dest);
                } else {
                    // Parent folders are created for every file, since an archive need not list a
                    // folder entry before the files inside it.
                    Files.createDirectories(dest.getParent());
                    // Files.copy reads from zis only to the end of the current entry, and
                    // REPLACE_EXISTING overwrites an earlier file with the same name.
                    Files.copy(zis, dest, StandardCopyOption.REPLACE_EXISTING);
                }
                zis.closeEntry();
            }
        }
    }

    // an empty array for a missing or unreadable file
    public byte[] readFileAsBytesAsSafe(IAppLogger appLogger, File file) {
        // A null file also gives the empty array, because the resulting NullPointerException is
        // caught as a Throwable.
        byte[] result = new byte[0];
        try {
            result = Files.readAllBytes(file.toPath());
        } catch (Throwable ex) {
            appLogger.logError(TAG, "readFileAsBytesAsSafe: " + file, ex);
        }
        return result;
    }

    // creates the parent folders of dest; false on failure
    public boolean copyFile(IAppLogger appLogger, File src, File dest) {
        boolean success = false;
        try {
            // Resolving to an absolute path first gives a parent even for a bare name such as
            // "a.txt", whose relative parent would be null.
            File parent = dest.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            // Replaces an existing dest; for a folder src, Files.copy creates only an empty folder
            // and copies none of its content.
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            success = true;
        } catch (Throwable ex) {
            appLogger.logError(TAG, "copyFile: " + src + " -> " + dest, ex);
        }
        return success;
    }

    // waits until the folder exists, at most FOLDER_WAIT_MAX_MS; a timeout is logged
    public void waitWhenFolderWillBeCreated(IAppLogger appLogger, String folderPath) {
        File folder = new File(folderPath);
        // The clock starts before the first check, so an existing folder returns at once without
        // sleeping; after about 5 s the loop logs and returns normally, as it does on success.
        long start = System.currentTimeMillis();
        while (!folder.isDirectory()) {
            if (System.currentTimeMillis() - start > FOLDER_WAIT_MAX_MS) {
                appLogger.logError(TAG, "The folder was not created in time: " + folderPath, null);
                break;
            }
            ThreadUtils.getInstance().safeSleep(FOLDER_WAIT_STEP_MS);
        }
    }

    // copies each file into targetDir; folders are copied with their content under their own name
    public void copyToDirectory(IAppLogger appLogger, List<File> files, File targetDir) throws IOException {
        Files.createDirectories(targetDir.toPath());
        for (File file : files) {
            // Only the last name component is kept, so two source files with the same name
            // overwrite each other in targetDir.
            File dest = new File(targetDir, file.getName());
            if (file.isDirectory()) {
                copyDirectory(appLogger, file, dest);
            } else {
                Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // copies the content of srcDir into destDir, recursively
    public void copyDirectory(IAppLogger appLogger, File srcDir, File destDir) throws IOException {
        Path src = srcDir.toPath();
        Path dest = destDir.toPath();
        try (Stream<Path> paths = Files.walk(src)) {
            // Files.walk lists a folder before its content, so each target folder exists before
            // any file is copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Relativizing and then resolving maps, for example, src/a/b.txt to dest/a/b.txt;
                // the root itself maps to dest.
                Path target = dest.resolve(src.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // deletes a file, trying up to maxTryCount times; a missing file counts as deleted
    public void deleteWithMaxTryCount(IAppLogger appLogger, String path, int maxTryCount) throws IOException {
        // Attempts are counted from 1, so maxTryCount 3 means up to three deletes; with 0 or less,
        // the first failure is rethrown at once.
        for (int i = 1; ; i++) {
            try {
                // deleteIfExists succeeds on a missing file, so only an error, such as a non-empty
                // folder or a file in use, leads to a retry.
                Files.deleteIfExists(new File(path).toPath());
                return;
            } catch (IOException ex) {
                appLogger.logError(TAG, "deleteWithMaxTryCount: try " + i + " of " + maxTryCount + " for " + path, ex);
                if (i >= maxTryCount) {
                    throw ex;
                }
                ThreadUtils.getInstance().safeSleep(DELETE_RETRY_PAUSE_MS);
            }
        }
    }

    // deletes each folder with everything in it (or a plain file); missing ones are skipped
    public void deleteDirsWithContent(IAppLogger appLogger, String[] dirPaths) throws IOException {
        for (String dirPath : dirPaths) {
            Path dir = new File(dirPath).toPath();
            if (Files.exists(dir)) {
                try (Stream<Path> paths = Files.walk(dir)) {
                    // Sorting the paths in reverse puts every child before its parent, so each
                    // folder is already empty when it is deleted.
                    for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                        Files.deleteIfExists(path);
                    }
                }
            }
        }
    }

    // overwrites the file with the text as UTF-8
    public void writeTxtFileAsSafe(IAppLogger appLogger, String path, StringBuilder text) {
        try {
            // The file is created if missing but its folders are not, so a missing parent folder
            // makes the write fail, which is logged.
            Files.writeString(new File(path).toPath(), text, CHARSET_UTF8);
        } catch (Throwable ex) {
            appLogger.logError(TAG, "writeTxtFileAsSafe: " + path, ex);
        }
    }
}
