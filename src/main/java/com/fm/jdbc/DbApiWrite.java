package com.fm.jdbc;

/**
 * Writes to the platform's SQLite database.
 */
public class DbApiWrite {
}
