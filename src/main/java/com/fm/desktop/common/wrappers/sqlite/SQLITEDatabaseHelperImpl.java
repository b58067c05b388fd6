/*
 * Locates SQLite database files in a "DATABASE" folder under the application folder, opens JDBC
 * connections to them and brings their stored schema version up to the requested one. init builds
 * the full file path and a "jdbc:sqlite:" connection string, then checkInitDatabase creates
 * missing folders, opens the shared writable database through getWritableDatabase and passes any
 * version change to the updater. The read and write accessors require init first, because
 * checkInitialization throws while the connection string is still empty. The writable database is
 * cached and reopened once its connection is found closed, while each readable request opens a new
 * connection.
 */
package com.fm.desktop.common.wrappers.sqlite;

import com.fm.desktop.common.tools.PlatformProvider;
import com.fm.libcore4all.core.interfaces.SQLITE;
import com.fm.libcore4all.utils.FilesUtilsAll;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function3;

import java.io.File;
import java.io.IOException;

public class SQLITEDatabaseHelperImpl implements SQLITE.SQLITEDatabaseHelper
{
    private static final String DRIVER_NAME = "jdbc:sqlite:";

    private String mDatabasePath = "";
    private String mDatabaseName = "";
    private int mDatabaseVersion = 0;

    private String mConnectionString = "";

    private SQLITE.SQLITEDatabase mWritableDatabase = null;

    private Consumer<SQLITE.SQLITEDatabase> mOnCreate = null;
    private Function3<SQLITE.SQLITEDatabase, Integer, Integer, Boolean> mOnUpgrade = null;

    private SQLITE.SQLITEDatabaseUpdater mUpdater = null;

    public SQLITEDatabaseHelperImpl() {
        File rootDir = PlatformProvider.getPlatformWrapper().getFileStorage().getApplicationFolder();
        String rootDirPath = rootDir.getAbsolutePath();
        rootDirPath = getFilesUtilsAll().removeEndSeparatorIfNeed(rootDirPath);
        // The trailing separator added here lets init append the database name directly.
        mDatabasePath = rootDirPath + File.separator + "DATABASE" + File.separator;
    }

    @Override
    public void init(String databaseName, int databaseVersion, SQLITE.SQLITEDatabaseUpdater sqliteDatabaseUpdater) {
        mDatabaseName = databaseName;
        mDatabaseVersion = databaseVersion;

        // From here on, mDatabaseName holds the full path, so getDatabaseName and
        // getFullPathToDatabase return it rather than the bare name; for example, "app.db" becomes
        // mDatabasePath + "app.db", and the connection string becomes "jdbc:sqlite:" + that path.
        mDatabaseName = mDatabasePath + mDatabaseName;
        mConnectionString = DRIVER_NAME + mDatabaseName;

        mUpdater = sqliteDatabaseUpdater;

        // Runs at once, so init itself opens the writable connection and may run the updater.
        checkInitDatabase();
    }

    @Override
    public String getDatabaseName() {
        return mDatabaseName;
    }

    @Override
    public SQLITE.SQLITEDatabase getWritableDatabase() {
        checkInitialization();

        // A cached database whose connection has been closed, for example by close(), is dropped
        // here so that a new connection replaces it.
        if (mWritableDatabase != null) {
            if (!mWritableDatabase.isOpen()) {
                mWritableDatabase.close();
                mWritableDatabase = null;
            } //else  - ok nothing to do
        }

        if (mWritableDatabase == null) {
            mWritableDatabase = new SQLITEDatabaseImpl(mConnectionString, false);
        }

        return mWritableDatabase;
    }

    @Override
    public SQLITE.SQLITEDatabase getReadableDatabase() {
        checkInitialization();
        // Not cached: every call opens its own read-only connection, which the caller must close.
        return new SQLITEDatabaseImpl(mConnectionString, true);
    }

    @Override
    public void close() {
        // The reference is kept after closing, so the next getWritableDatabase sees isOpen() false
        // and reconnects.
        if (mWritableDatabase != null) {
            mWritableDatabase.close();
        }
    }

    @Override
    public boolean databaseExists(String databaseName) {
        // Resolves against the database folder, not the full path set by init, and works before
        // init.
        return new File(mDatabasePath, databaseName).exists();
    }

    @Override
    public File getFullPathToDatabase() {
        return new File(getDatabaseName());
    }

    private void checkInitDatabase() {
        boolean newDatabase = false;
        File dbFile = new File(mDatabaseName);
        // Existence is checked before any connection is opened, because opening a writable
        // connection can create the file.
        newDatabase = !dbFile.exists();

        if (newDatabase) {
            //create the folders for the db file
            dbFile.getParentFile().mkdirs();
        }

        getWritableDatabase();

        if (mWritableDatabase != null) {
            int oldVersion = mWritableDatabase.getVersion();

            // A new file always upgrades from 0. An existing file runs the updater whenever the
            // versions differ, in either direction; for example, stored 2 and requested 3 gives
            // upgrade(db, 2, 3) and then setVersion(3). Equal versions on an existing file do
            // nothing.
            if (oldVersion != mDatabaseVersion || newDatabase) {
                if (newDatabase) {
                    if (mUpdater != null) {
                        mUpdater.upgrade(mWritableDatabase, 0, mDatabaseVersion);
                    }
                } else {
                    if (mUpdater != null) {
                        mUpdater.upgrade(mWritableDatabase, oldVersion, mDatabaseVersion);
                    }
                }

                // The version is written even when no updater is set.
                mWritableDatabase.setVersion(mDatabaseVersion);
            }
        } else {
            throw new RuntimeException(new IOException("checkInitDatabase - database was not opened"));
        }
    }

    private void checkInitialization() {
        if (mConnectionString.isEmpty()) {
            throw new RuntimeException("checkInitialization - SQLITEDatabaseHelperImpl is not initialized");
        }

    }

    /**
     * Protected so that a subclass can supply another FilesUtilsAll; the constructor calls it.
     */
    protected FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }
}
