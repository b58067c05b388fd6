/*
 * Exercises the platform's SQLite helper through the SQLITE interfaces. An init at version 1 calls
 * the updater once with 0->1, and the updater creates the track table. Two rows go in through one
 * reused statement, one of them with a null volume, and aggregates over them are read back. After
 * close, a second init at version 2 calls the updater with 1->2, and the table stays writable.
 */
package com.fm.desktop.common.wrappers.sqlite;

import com.fm.desktop.common.TestCaller;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.SQLITE;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** N1: a versioned SQLite database: created and upgraded through the updater, written and read back. */
class SQLITEDatabaseHelperImplTest {

    @Test
    void createsWritesReadsAndUpgrades() throws Exception {
        TestCaller.start(false);
        List<String> upgrades = new ArrayList<>();
        // Every call is logged as old->new; the table is created only from version 0, so the 1->2
        // step leaves the schema as it is.
        SQLITE.SQLITEDatabaseUpdater updater = (db, oldVersion, newVersion) -> {
            upgrades.add(oldVersion + "->" + newVersion);
            if (oldVersion == 0) {
                db.execSQL("CREATE TABLE track (id INTEGER, volume INTEGER, name TEXT)");
            }
        };
        SQLITE.SQLITEDatabaseHelper helper = Provider.getPlatformWrapper().getDatabaseHelper();
        helper.init("test.db", 1, updater);
        assertEquals(List.of("0->1"), upgrades);
        assertTrue(helper.databaseExists("test.db"));

        SQLITE.SQLITEDatabase db = helper.getWritableDatabase();
        SQLITE.SQLITEStatement insert = db.compileStatement("INSERT INTO track (id, volume, name) VALUES (?, ?, ?)");
        insert.bindLong(1, 7);
        insert.bindLong(2, 55);
        insert.bindString(3, "a");
        insert.execute();
        // Cleared before the second row so no value from the first row carries over; the volume is
        // then bound to null.
        insert.clearBindings();
        insert.bindLong(1, 8);
        insert.bindNull(2);
        insert.bindString(3, "b");
        insert.execute();

        SQLITE.SQLITEDatabase readDb = helper.getReadableDatabase();
        // One aggregate row: count 2, sum 55 because SUM skips the null volume, and the condition
        // sums to 1 because only row 8 matches.
        SQLITE.SQLITECursor cursor = readDb.rawQuery("SELECT count(*), sum(volume), sum(volume IS NULL AND id = 8) FROM track");
        assertEquals(2, cursor.getInt(0));
        assertEquals(55, cursor.getInt(1));
        assertEquals(1, cursor.getInt(2));
        cursor.close();
        readDb.close();
        helper.close();

        // A second init on the same file with a higher version: the updater sees 1->2, not 0->2,
        // which shows that version 1 was kept on disk.
        helper.init("test.db", 2, updater);
        assertEquals(List.of("0->1", "1->2"), upgrades);
        assertEquals(2, helper.getWritableDatabase().getVersion());
        helper.getWritableDatabase().execSQL("INSERT INTO track (id, volume, name) VALUES (9, 1, 'c')");
        helper.getWritableDatabase().execSQL("VACUUM");
        helper.close();
    }
}
