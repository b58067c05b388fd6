/*
 * Gives the application's folder and copies bundled assets out to disk. Copying may throw any
 * Throwable, so callers must handle every failure.
 */
package com.fm.core.interfaces;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.File;

/**
 * The application's folders on disk and the bundled assets.
 */
public interface IFileStorage {

    File getApplicationFolder();

    /**
     * Copies the asset app/assets/<assetPath> (a file or a folder) into targetFolder.
     */
    void copyFilesFromAssets(IAppLogger appLogger, String assetPath, File targetFolder) throws Throwable;
}
