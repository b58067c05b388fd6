/*
 * Looks up an image by id in a cache folder's images subfolder and returns it as a file: URI
 * string, or "" when it is absent, through one shared instance.
 */
package com.fm.utils;

import java.io.File;

/**
 * Finds files in the application's file cache.
 */
public class CacheUtils {

    // cached images are stored as <cache folder>/images/<id>
    private static final String CACHED_IMAGES_FOLDER = "images";

    private static final CacheUtils instance = new CacheUtils();

    private CacheUtils() {
    }

    public static CacheUtils getInstance() {
        return instance;
    }

    /**
     * The file: URL of the cached image with this id, as CSS and javafx Image take it; "" when
     * it is not cached.
     */
    public String getCachedImagesAbsoluteFilePathForCSS(File cacheFolder, String id) {
        String result = "";
        // A null folder, or a null or empty id, gives "" without touching the disk.
        if (cacheFolder != null && id != null && !id.isEmpty()) {
            File image = new File(new File(cacheFolder, CACHED_IMAGES_FOLDER), id);
            // isFile rejects a directory of that name as well as a missing file.
            if (image.isFile()) {
                // toURI gives an absolute URI with reserved characters encoded, e.g. a space in
                // the path becomes %20.
                result = image.toURI().toString();
            }
        }
        return result;
    }
}
