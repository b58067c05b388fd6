/*
 * Groups a database abstraction as nested interfaces. A helper is initialised with a name, a
 * version and an updater, and then hands out database handles. A database runs raw SQL and queries
 * and compiles statements, statements take bound values, and cursors return column values. The
 * updater receives the old and new versions so it can migrate the schema.
 */
package com.fm.libcore4all.core.interfaces;

import java.io.File;

/**
 * Android-like SQLite API that the platform wrappers implement.
 */
public interface SQLITE {

    interface SQLITEDatabaseHelper {

        void init(String databaseName, int databaseVersion, SQLITEDatabaseUpdater sqliteDatabaseUpdater);

        String getDatabaseName();

        SQLITEDatabase getWritableDatabase();

        SQLITEDatabase getReadableDatabase();

        void close();

        boolean databaseExists(String databaseName);

        File getFullPathToDatabase();
    }

    interface SQLITEDatabase {

        boolean isReadOnly();

        boolean isOpen();

        int getVersion();

        void setVersion(int version);

        void beginTransaction();

        void commitTransaction();

        void rollbackTransaction();

        /**
         * One compiled statement can be executed many times, each time after clearBindings and
         * fresh bind calls.
         */
        SQLITEStatement compileStatement(String sql);

        void execSQL(String sql);

        SQLITECursor rawQuery(String sql);

        void close();
    }

    // indexes are 1-based, as in JDBC
    interface SQLITEStatement {

        void clearBindings();

        void bindNull(int index);

        void bindLong(int index, long value);

        void bindDouble(int index, double value);

        void bindString(int index, String value);

        void bindBlob(int index, byte[] value);

        void execute();
    }

    // column indexes are 0-based
    interface SQLITECursor {

        int getInt(int columnIndex);

        void close();
    }

    interface SQLITEDatabaseUpdater {

        // oldVersion is 0 for a newly created database
        void upgrade(SQLITEDatabase db, int oldVersion, int newVersion);
    }
}
