package com.fm.jdbc;

import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.SQLITE;

/**
 * Writes to the platform's SQLite database.
 */
public class DbApiWrite {

    public SQLITE.SQLITEDatabase getDatabase() {
        return Provider.getPlatformWrapper().getDatabaseHelper().getWritableDatabase();
    }
}
