/*
 * Static helpers for copying files and streams, for taking file names and paths out of URL
 * strings, and for deleting files and folder trees. stripQuery supplies the query and fragment cut
 * for the URL helpers. Deletion goes through FilesUtilsAll, using the logger from Provider.
 */
package com.fm.utils;

import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.FilesUtilsAll;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * File and URL helpers.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    private static final String M3U8_EXTENSION = ".m3u8";

    /**
     * Copies src over dst. A failure is logged and thrown.
     */
    public static void copyFile(IAppLogger appLogger, File src, File dst) throws IOException {
        try {
            // REPLACE_EXISTING lets an existing dst be overwritten instead of failing with
            // FileAlreadyExistsException.
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            appLogger.logError(TAG, "copyFile(): " + src + " -> " + dst, ex);
            throw ex;
        }
    }

    public static void streamCopy(InputStream in, OutputStream out) throws IOException {
        // transferTo copies until the end of in and leaves both streams open; closing them is up
        // to the caller.
        in.transferTo(out);
    }

    /**
     * True when the path of the URL (without query) ends with .m3u8, in any case.
     */
    public static boolean isM3u8File(String url) {
        return url != null && stripQuery(url).toLowerCase(Locale.ROOT).endsWith(M3U8_EXTENSION);
    }

    /**
     * The last '/'-separated segment, without query, e.g. "http://h/a/b.m3u8?x=1" gives "b.m3u8".
     */
    public static String getUrlFilename(String urlWithSlashes) {
        // Unlike isM3u8File, a null url is not allowed here: stripQuery throws
        // NullPointerException.
        String path = stripQuery(urlWithSlashes);
        // With no '/', lastIndexOf gives -1 and the whole string is returned; a trailing '/' gives
        // "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The filesystem path for a file: URI, the path of any other URL (e.g. http), and the string
     * itself for a plain path, a Windows drive path ("C:/m/a.mp3") or anything that is not a URI.
     */
    public static String getUriPath(String url) {
        String result = url;
        try {
            // Spaces and other characters that are illegal in a URI make this throw, so such a
            // string is returned unchanged.
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if ("file".equalsIgnoreCase(scheme)) {
                result = Paths.get(uri).toString();
            } else if (scheme != null && scheme.length() > 1 && uri.getPath() != null) {
                result = uri.getPath();
            }
        } catch (Exception ex) {
            // not a URI: a plain path
        }
        return result;
    }

    /**
     * Deletes the file, or the folder with everything in it. A missing file is no error.
     */
    public static void deleteRecursive(File file) throws IOException {
        FilesUtilsAll.getInstance().deleteDirsWithContent(Provider.getAppLogger(), new String[]{file.getPath()});
    }

    /**
     * Deletes everything inside the folder and keeps the folder.
     */
    public static void deleteFolderFiles(File folder) throws IOException {
        // listFiles returns null when folder is not a directory or cannot be read, and then
        // nothing is deleted.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteRecursive(file);
            }
        }
    }

    private static String stripQuery(String url) {
        int end = url.length();
        int query = url.indexOf('?');
        int fragment = url.indexOf('#');
        if (query >= 0) {
            end = query;
        }
        // The earlier of '?' and '#' ends the path: "x#f?q" is cut at '#' and "x?q#f" at '?', both
        // giving "x".
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return url.substring(0, end);
    }
}
