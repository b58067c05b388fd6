package com.fm.jdbc;

/**
 * Reads from the platform's SQLite database.
 */
public class DbApiRead {
}
