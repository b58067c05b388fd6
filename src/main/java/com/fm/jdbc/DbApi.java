/*
 * Holds one read helper and one write helper for the whole process; getInstance returns the single
 * DbApi made at class load, so every caller shares these two helper objects.
 */
package com.fm.jdbc;

/**
 * The application's database access, split into a read side and a write side.
 */
public class DbApi {

    private static final DbApi instance = new DbApi();

    private final DbApiRead dbApiRead = new DbApiRead();
    private final DbApiWrite dbApiWrite = new DbApiWrite();

    private DbApi() {
    }

    public static DbApi getInstance() {
        return instance;
    }

    public DbApiWrite getDbApiWrite() {
        return dbApiWrite;
    }

    public DbApiRead getDbApiRead() {
        return dbApiRead;
    }
}
