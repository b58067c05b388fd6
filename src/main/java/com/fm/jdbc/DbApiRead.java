package com.fm.jdbc;

import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.SQLITE;

/**
 * Reads from the platform's SQLite database.
 */
public class DbApiRead {

    public SQLITE.SQLITEDatabase getDatabase() {
        return Provider.getPlatformWrapper().getDatabaseHelper().getReadableDatabase();
    }
}
